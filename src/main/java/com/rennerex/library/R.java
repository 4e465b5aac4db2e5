package com.rennerex.library;

public final class R {
    public static final class attr {
        public static final int scaledHeight = 0x7f010005;
        public static final int scaledLayoutHeight = 0x7f010001;
        public static final int scaledLayoutWidth = 0x7f010000;
        public static final int scaledWidth = 0x7f010004;
        public static final int scaledX = 0x7f010002;
        public static final int scaledY = 0x7f010003;
        public static final int sliderBackMaxPercent = 0x7f010008;
        public static final int sliderBackMinPercent = 0x7f010007;
        public static final int sliderBackgroundResource = 0x7f010006;
        public static final int sliderDirection = 0x7f01000f;
        public static final int sliderKnobAlign = 0x7f01000b;
        public static final int sliderKnobResource = 0x7f010009;
        public static final int sliderKnobWidthPercent = 0x7f01000a;
        public static final int sliderMaxValue = 0x7f01000d;
        public static final int sliderMinValue = 0x7f01000c;
        public static final int sliderValue = 0x7f01000e;
        public static final int sliderVibrate = 0x7f010010;
        public static final int zoomSliderMaxValue = 0x7f010012;
        public static final int zoomSliderMinValue = 0x7f010011;
        public static final int zoomSliderStartValue = 0x7f010013;
    }

    public static final class drawable {
        public static final int file = 0x7f020093;
        public static final int folder = 0x7f020096;
    }

    public static final class id {
        public static final int highStart = 0x7f070003;
        public static final int left = 0x7f070001;
        public static final int lowStart = 0x7f070004;
        public static final int middle = 0x7f070000;
        public static final int rdm_detail_text_a = 0x7f07000d;
        public static final int rdm_detail_text_b = 0x7f07000e;
        public static final int right = 0x7f070002;
    }

    public static final class layout {
        public static final int rdm_detail_row = 0x7f030003;
    }

    public static final class string {
        public static final int Accept = 0x7f060050;
        public static final int Address = 0x7f06001b;
        public static final int Apply_for_selected_units = 0x7f060018;
        public static final int Auto_dmx_set = 0x7f060023;
        public static final int Auto_dmx_sure = 0x7f060026;
        public static final int Back = 0x7f06004a;
        public static final int Base_address = 0x7f060014;
        public static final int Buy_full_version = 0x7f060022;
        public static final int CANCEL_PROGRAM = 0x7f060006;
        public static final int CLEAR_MANUAL = 0x7f06000c;
        public static final int Cancel = 0x7f060000;
        public static final int Channel_controll = 0x7f060027;
        public static final int Channel_count = 0x7f060017;
        public static final int Channel_mastered = 0x7f06001e;
        public static final int Close = 0x7f060049;
        public static final int Configure_device = 0x7f060042;
        public static final int Configure_failed = 0x7f060060;
        public static final int Configured = 0x7f060046;
        public static final int Connect = 0x7f060051;
        public static final int Connect_automatically = 0x7f060052;
        public static final int Connected = 0x7f060047;
        public static final int Connection_failed = 0x7f060055;
        public static final int Connection_lost = 0x7f060054;
        public static final int Constant = 0x7f06001f;
        public static final int Constant_value = 0x7f06001c;
        public static final int DELETE_PROGRAM = 0x7f060007;
        public static final int DMX_base_address = 0x7f060011;
        public static final int Device_options = 0x7f06004e;
        public static final int Devices = 0x7f060043;
        public static final int Disconnect = 0x7f06004c;
        public static final int Disconnected = 0x7f060053;
        public static final int Do_you_want_to_forget_device$ = 0x7f060064;
        public static final int Done = 0x7f060015;
        public static final int Edit_channel = 0x7f06001a;
        public static final int Edit_channels = 0x7f060013;
        public static final int File_is_not_valid_update_file = 0x7f060066;
        public static final int File_not_found = 0x7f060067;
        public static final int Forget = 0x7f060065;
        public static final int Label = 0x7f06004b;
        public static final int Label$ = 0x7f06005b;
        public static final int Mode$ = 0x7f06005a;
        public static final int NEW_PROGRAM = 0x7f060008;
        public static final int NEXT = 0x7f06000a;
        public static final int No = 0x7f060025;
        public static final int Overwrite = 0x7f060019;
        public static final int PREVIOUS = 0x7f060009;
        public static final int Password = 0x7f060057;
        public static final int Password$ = 0x7f06005c;
        public static final int Password_again = 0x7f060058;
        public static final int Password_again$ = 0x7f06005d;
        public static final int Password_for$_ = 0x7f06005f;
        public static final int Passwords_doesnt_match = 0x7f060059;
        public static final int RENAME = 0x7f06000b;
        public static final int Reconfigure = 0x7f06004f;
        public static final int Reconfigured = 0x7f060056;
        public static final int Reconfigured_device_rebooting = 0x7f060061;
        public static final int SAVE_PROGRAM = 0x7f060005;
        public static final int Save = 0x7f060016;
        public static final int Security$ = 0x7f06005e;
        public static final int Security_key = 0x7f060063;
        public static final int Security_key$ = 0x7f060062;
        public static final int Select = 0x7f060001;
        public static final int Select_file = 0x7f060003;
        public static final int Select_mode = 0x7f06002a;
        public static final int Set_channel_count = 0x7f060012;
        public static final int Show_rdm_devices = 0x7f060069;
        public static final int Slider_ID = 0x7f06001d;
        public static final int Slider_color = 0x7f060021;
        public static final int Software_required = 0x7f060048;
        public static final int Status$_ = 0x7f060044;
        public static final int Unconfigured = 0x7f060045;
        public static final int Unknown_error_during_update = 0x7f060068;
        public static final int Up = 0x7f060002;
        public static final int Variant = 0x7f060020;
        public static final int Wrong_password = 0x7f06004d;
        public static final int Yes = 0x7f060024;
        public static final int amber = 0x7f06003d;
        public static final int black = 0x7f060039;
        public static final int blue = 0x7f06003c;
        public static final int buy_msg = 0x7f060029;
        public static final int buy_title = 0x7f060028;
        public static final int cant_save_scene_message = 0x7f060038;
        public static final int cant_save_scene_title = 0x7f060037;
        public static final int click_detailed_manual_pdf = 0x7f060040;
        public static final int device_connected = 0x7f06000d;
        public static final int device_disconnected = 0x7f06000e;
        public static final int green = 0x7f06003b;
        public static final int help_text = 0x7f06003f;
        public static final int network_dmx_interface = 0x7f06002d;
        public static final int no_application_available_to_view_pdf = 0x7f060041;
        public static final int no_device = 0x7f060010;
        public static final int not_supported_device = 0x7f06000f;
        public static final int red = 0x7f06003a;
        public static final int remember_setting = 0x7f060035;
        public static final int select_interface_type_you_want_to_connect = 0x7f06002b;
        public static final int settings = 0x7f060004;
        public static final int speed_affected = 0x7f060036;
        public static final int update_dialog_message = 0x7f06002f;
        public static final int update_dialog_negative = 0x7f060031;
        public static final int update_dialog_neutral = 0x7f060032;
        public static final int update_dialog_positive = 0x7f060030;
        public static final int update_dialog_progress_message = 0x7f060034;
        public static final int update_dialog_progress_title = 0x7f060033;
        public static final int update_dialog_title = 0x7f06002e;
        public static final int usb_dmx_interface = 0x7f06002c;
        public static final int white = 0x7f06003e;
    }

    public static final class styleable {
        public static final int[] ScaledLayout;
        public static final int[] ScaledLayout_Layout;
        public static final int[] SliderView;
        public static final int[] ZoomSlider;
        public static final int ScaledLayout_Layout_scaledHeight = 3;
        public static final int ScaledLayout_Layout_scaledWidth = 2;
        public static final int ScaledLayout_Layout_scaledX = 0;
        public static final int ScaledLayout_Layout_scaledY = 1;
        public static final int ScaledLayout_scaledLayoutHeight = 1;
        public static final int ScaledLayout_scaledLayoutWidth = 0;
        public static final int SliderView_sliderBackMaxPercent = 2;
        public static final int SliderView_sliderBackMinPercent = 1;
        public static final int SliderView_sliderBackgroundResource = 0;
        public static final int SliderView_sliderDirection = 9;
        public static final int SliderView_sliderKnobAlign = 5;
        public static final int SliderView_sliderKnobResource = 3;
        public static final int SliderView_sliderKnobWidthPercent = 4;
        public static final int SliderView_sliderMaxValue = 7;
        public static final int SliderView_sliderMinValue = 6;
        public static final int SliderView_sliderValue = 8;
        public static final int SliderView_sliderVibrate = 10;
        public static final int ZoomSlider_zoomSliderMaxValue = 1;
        public static final int ZoomSlider_zoomSliderMinValue = 0;
        public static final int ZoomSlider_zoomSliderStartValue = 2;

        static {
            int[] scaledLayoutAttrs = new int[2];
            scaledLayoutAttrs[0] = 2130771968;
            scaledLayoutAttrs[1] = 2130771969;
            ScaledLayout = scaledLayoutAttrs;
            int[] scaledLayoutLayoutAttrs = new int[4];
            scaledLayoutLayoutAttrs[0] = 2130771970;
            scaledLayoutLayoutAttrs[1] = 2130771971;
            scaledLayoutLayoutAttrs[2] = 2130771972;
            scaledLayoutLayoutAttrs[3] = 2130771973;
            ScaledLayout_Layout = scaledLayoutLayoutAttrs;
            int[] sliderViewAttrs = new int[14];
            sliderViewAttrs[0] = 2130771974;
            sliderViewAttrs[1] = 2130771975;
            sliderViewAttrs[2] = 2130771976;
            sliderViewAttrs[3] = 2130771977;
            sliderViewAttrs[4] = 2130771978;
            sliderViewAttrs[5] = 2130771979;
            sliderViewAttrs[6] = 2130771980;
            sliderViewAttrs[7] = 2130771981;
            sliderViewAttrs[8] = 2130771982;
            sliderViewAttrs[9] = 2130771983;
            sliderViewAttrs[10] = 2130771984;
            sliderViewAttrs[11] = 2130772002;
            sliderViewAttrs[12] = 2130772003;
            sliderViewAttrs[13] = 2130772004;
            SliderView = sliderViewAttrs;
            int[] zoomSliderAttrs = new int[3];
            zoomSliderAttrs[0] = 2130771985;
            zoomSliderAttrs[1] = 2130771986;
            zoomSliderAttrs[2] = 2130771987;
            ZoomSlider = zoomSliderAttrs;
        }
    }
}
