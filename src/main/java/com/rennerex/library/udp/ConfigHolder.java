/*
 * Builds the binary configuration packet sent to a network DMX interface from a set of device
 * settings. ConfigHolder keeps those settings in fields so the instance getConfigMessage() can
 * pass them to the static builder, which callers may also use directly. The builder first sizes
 * the packet from the label, SSID and security mode, then writes a 6-byte header, a 2-byte length,
 * a sequence byte, and a series of tag-prefixed fields closed by an end marker. For WPA-auto
 * security the key is first derived with PBKDF2, so the key field's size depends on the security
 * mode.
 */
package com.rennerex.library.udp;

import com.rennerex.library.InterfaceConfig;
import com.wyvern.general.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class ConfigHolder {

    public final InterfaceConfig config;
    public final byte[] ssid;
    public final byte[] label;
    public final byte[] password;
    public final byte mode;
    public final byte security;
    public final String secKey;
    public final boolean autoconnect;

    /**
     * The sequence byte comes right after the 6-byte header and the 2-byte length, so it sits at
     * index 8, where getConfigMessage writes 0.
     */
    public static final int SEQ_NUMBER_INDEX = 8;

    public final byte dmxIn;
    public final byte dmxOut;
    public final byte merger;

    /**
     * Each field in the packet is preceded by one of these tag bytes, and CFIELD_END closes the
     * message.
     */
    private static final byte CFIELD_END = 0;
    private static final byte CFIELD_NMODE = 1;
    private static final byte CFIELD_SMODE = 2;
    private static final byte CFIELD_SSID = 3;
    private static final byte CFIELD_SKEY = 4;
    private static final byte CFIELD_DEVLAB = 5;
    private static final byte CFIELD_DEVKEY = 6;
    private static final byte CFIELD_COMMMODE = 7;

    /**
     * Leaves dmxIn, merger and dmxOut at 0, so the comm-mode field is sent as three zero bytes.
     */
    public ConfigHolder(InterfaceConfig config, byte mode, byte security, byte[] label, byte[] password, byte[] ssid, boolean autoconnect, String secKey)
    {
        this(config, mode, security, label, password, ssid, autoconnect, secKey, (byte)0, (byte)0, (byte)0);
    }

    public ConfigHolder(InterfaceConfig config, byte mode, byte security, byte[] label, byte[] password, byte[] ssid, boolean autoconnect, String secKey,
                        byte dmxIn, byte merger, byte dmxOut) {
        this.config = config;
        this.mode = mode;
        this.security = security;
        this.label = label;
        this.password = password;
        this.ssid = ssid;
        this.autoconnect = autoconnect;
        // An open network discards any supplied key so no key field is sent.
        if(security == DevicePreference.SECURITY_OPEN)
            this.secKey = "";
        else
            this.secKey = secKey;

        this.dmxIn = dmxIn;
        this.merger = merger;
        this.dmxOut = dmxOut;
    }

    public byte[] getConfigMessage()
    {
        return getConfigMessage(config, mode, security, label, password, ssid, secKey, dmxIn, merger, dmxOut);
    }

    public static byte[] getConfigMessage(InterfaceConfig config, byte mode, byte security, byte[] label, byte[] password, byte[] ssid, String secKey,
                                          byte dmxIn, byte merger, byte dmxOut)
    {
        byte[] codedSecKey = new byte[0];
        System.out.println("security: " + security);
        if(security == DevicePreference.SECURITY_OPEN)
            secKey="";
        // The fixed part covers 15 bytes for the 6-byte header, 2-byte length, sequence byte, both
        // mode fields, label tag and terminator, 17 for the device key tag plus its 16 bytes, 2
        // for the SSID tag and terminator, 4 for the comm-mode tag and three values, and 1 for
        // the end marker.
        int len = label.length + 15 + 17 + ssid.length + 2 + 4 + 1;
        // Worked example: an open network with an 8-byte label and a 6-byte SSID gives
        // 8+15+17+6+2+4+1 = 53 bytes, and a WPA-PSK key of 8 ASCII characters adds 2+8 for 63.
        switch(security)
        {
            // PSK modes send the passphrase bytes as they are, encoded with the platform default
            // charset, plus one tag byte and one length byte.
            case DevicePreference.SECURITY_WPAPSK:
            case DevicePreference.SECURITY_WPA2PSK:
                codedSecKey = secKey.getBytes();
                len += 2 + codedSecKey.length;
                break;
            // Derives a 32-byte key (256 bits) with PBKDF2-HMAC-SHA1, using the SSID bytes as salt
            // and 4096 iterations. If derivation throws, codedSecKey stays empty, so the field is
            // sent with length 0 and only 2 bytes are added.
            case DevicePreference.SECURITY_WPAAUTO:
                try {
                    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                    KeySpec spec = new PBEKeySpec(secKey.toCharArray(), ssid, 4096, 256);
                    SecretKey tmp = factory.generateSecret(spec);
                    codedSecKey = tmp.getEncoded();
                }
                catch ( NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
                catch ( InvalidKeySpecException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                len += 2 + codedSecKey.length;
                break;
        }
        byte[] command = new byte[len];
        int offset = 0;
        // Only the first 6 bytes of config.header are copied, so it must hold at least 6.
        System.arraycopy(config.header, 0, command, offset, 6);
        offset += 6;
        // The length field is always written as the fixed big-endian value 18.
        System.arraycopy(Utils.shortToByteArray_BigEndian((short) 18), 0, command, offset, 2);
        offset += 2;
        // sequence number
        command[offset++] = 0;
        command[offset++] = CFIELD_NMODE;
        command[offset++] = mode;
        command[offset++] = CFIELD_SMODE;
        command[offset++] = security;
        command[offset++] = CFIELD_DEVLAB;
        System.arraycopy(label, 0, command, offset, label.length);
        offset += label.length;
        // label terminator
        command[offset++] = 0;
        command[offset++] = CFIELD_DEVKEY;
        // The password may be at most 16 bytes. A shorter one leaves the rest of the slot as the
        // zeros of the new array.
        System.arraycopy(password, 0, command, offset, password.length);
        // the device key field is always 16 bytes wide
        offset += 16;
        command[offset++] = CFIELD_SSID;
        System.arraycopy(ssid, 0, command, offset, ssid.length);
        offset += ssid.length;
        // ssid terminator
        command[offset++] = 0;
        System.out.println("security: " + security);
        // The key field is a tag, one length byte and the key bytes. Open networks leave it out,
        // which matches len having no extra bytes for it.
        if(security != DevicePreference.SECURITY_OPEN)
        {
            command[offset++] = CFIELD_SKEY;
            command[offset++] = (byte)(codedSecKey.length);
            System.arraycopy(codedSecKey, 0, command, offset, codedSecKey.length);
            offset += codedSecKey.length;
        }
        // The bytes are written as dmxIn, dmxOut, merger, which is not the constructor's parameter
        // order (dmxIn, merger, dmxOut).
        command[offset++] = CFIELD_COMMMODE;
        command[offset++] = dmxIn;
        command[offset++] = dmxOut;
        command[offset++] = merger;
        command[offset++] = CFIELD_END;
        System.out.println("Config message length: " + command.length);

        return command;
    }

}
