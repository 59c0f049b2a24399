package com.ixrerix.widget;

public final class R {
    private R() {}

    public static final class styleable {
        public static final int Theme_dropDownSpinnerStyle;
        public static final int Theme_spinnerStyle;
        public static final int[] Theme;

        static {
            Theme_dropDownSpinnerStyle = 0;
            Theme_spinnerStyle = 1;
            Theme = new int[]{
                R.attr.dropDownSpinnerStyle,
                R.attr.spinnerStyle
            };
        }

        private styleable() {}
    }

    public static final class style {
        public static final int Theme = 2131820956;
        public static final int Theme_Holo = 2131820985;
        public static final int Theme_Holo_Light = 2131820986;
        public static final int Widget = 2131821028;
        public static final int Widget_Holo_Light_Spinner = 2131821113;
        public static final int Widget_Holo_Light_Spinner_DropDown = 2131821114;
        public static final int Widget_Holo_Spinner = 2131821115;
        public static final int Widget_Holo_Spinner_DropDown = 2131821116;
        public static final int Widget_Spinner = 2131821155;
        public static final int Widget_Spinner_DropDown = 2131821156;

        private style() {}
    }

    public static final class drawable {
        public static final int list_focused_holo = 2131231023;
        public static final int list_longpressed_holo = 2131231024;
        public static final int list_pressed_holo_dark = 2131231025;
        public static final int list_pressed_holo_light = 2131231026;
        public static final int list_selector_background = 2131231027;
        public static final int list_selector_background_disabled = 2131231028;
        public static final int list_selector_background_disabled_light = 2131231029;
        public static final int list_selector_background_focus = 2131231030;
        public static final int list_selector_background_focused_light = 2131231031;
        public static final int list_selector_background_light = 2131231032;
        public static final int list_selector_background_longpress = 2131231033;
        public static final int list_selector_background_longpress_light = 2131231034;
        public static final int list_selector_background_pressed = 2131231035;
        public static final int list_selector_background_pressed_light = 2131231036;
        public static final int list_selector_background_transition = 2131231037;
        public static final int list_selector_background_transition_holo_dark = 2131231038;
        public static final int list_selector_background_transition_holo_light = 2131231039;
        public static final int list_selector_background_transition_light = 2131231040;
        public static final int list_selector_disabled_holo_dark = 2131231041;
        public static final int list_selector_disabled_holo_light = 2131231042;
        public static final int list_selector_holo_dark = 2131231043;
        public static final int list_selector_holo_light = 2131231044;
        public static final int spinner_ab_default_holo_dark = 2131231122;
        public static final int spinner_ab_default_holo_light = 2131231123;
        public static final int spinner_ab_disabled_holo_dark = 2131231124;
        public static final int spinner_ab_disabled_holo_light = 2131231125;
        public static final int spinner_ab_focused_holo_dark = 2131231126;
        public static final int spinner_ab_focused_holo_light = 2131231127;
        public static final int spinner_ab_holo_dark = 2131231128;
        public static final int spinner_ab_holo_light = 2131231129;
        public static final int spinner_ab_pressed_holo_dark = 2131231130;
        public static final int spinner_ab_pressed_holo_light = 2131231131;
        public static final int spinner_background = 2131231132;
        public static final int spinner_background_holo_dark = 2131231133;
        public static final int spinner_background_holo_light = 2131231134;
        public static final int spinner_default_holo_dark = 2131231135;
        public static final int spinner_default_holo_light = 2131231136;
        public static final int spinner_disabled_holo_dark = 2131231137;
        public static final int spinner_disabled_holo_light = 2131231138;
        public static final int spinner_dropdown_background = 2131231139;
        public static final int spinner_dropdown_background_down = 2131231140;
        public static final int spinner_dropdown_background_up = 2131231141;
        public static final int spinner_focused_holo_dark = 2131231142;
        public static final int spinner_focused_holo_light = 2131231143;
        public static final int spinner_normal = 2131231144;
        public static final int spinner_press = 2131231145;
        public static final int spinner_pressed_holo_dark = 2131231146;
        public static final int spinner_pressed_holo_light = 2131231147;
        public static final int spinner_select = 2131231148;

        private drawable() {}
    }

    public static final class attr {
        public static final int dropDownSpinnerStyle = 2130968816;
        public static final int spinnerStyle;

        static {
            spinnerStyle = 2130969184;
        }

        private attr() {}
    }
}
