package com.misano;

public final class R {
    private R() {}

    public static final class color {
        public static int splash_accent = 2131035061;
        public static int splash_background = 2131035062;
        public static int splash_gradient_bottom = 2131035063;
        public static int splash_gradient_top = 2131035064;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification_location = 2131165362;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165427;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165428;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165429;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165430;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165431;
        public static int rn_edit_text_material = 2131165449;
        public static int splash_gradient = 2131165451;
        public static int splash_icon = 2131165452;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296327;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class raw {
        public static int assets_sounds_tablesoccer_goal1 = 2131689472;
        public static int assets_sounds_tablesoccer_goal2 = 2131689473;
        public static int assets_sounds_tablesoccer_kick = 2131689474;
        public static int assets_sounds_tablesoccer_tap = 2131689475;
        public static int assets_sounds_tablesoccer_whistle = 2131689476;
        public static int keep = 2131689477;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int inbox_action_approve = 2131755121;
        public static int inbox_action_approved = 2131755122;
        public static int inbox_action_done_title = 2131755123;
        public static int inbox_action_failed = 2131755124;
        public static int inbox_action_failed_title = 2131755125;
        public static int inbox_action_network_error = 2131755126;
        public static int inbox_action_reject = 2131755127;
        public static int inbox_action_rejected = 2131755128;
        public static int inbox_action_rejected_via_notification = 2131755129;
        public static int inbox_food_arrived_body = 2131755130;
        public static int inbox_food_arrived_title = 2131755131;
        public static int inbox_food_list_ready_body = 2131755132;
        public static int inbox_food_list_ready_title = 2131755133;
        public static int inbox_food_restaurant_changed_body = 2131755134;
        public static int inbox_food_restaurant_changed_title = 2131755135;
        public static int inbox_generic_title = 2131755136;
        public static int inbox_leave_hr_body = 2131755137;
        public static int inbox_leave_manager_body = 2131755138;
        public static int inbox_leave_successor_body = 2131755139;
        public static int inbox_leave_title = 2131755140;
        public static int inbox_letter_body = 2131755141;
        public static int inbox_letter_cc_title = 2131755142;
        public static int inbox_letter_title = 2131755143;
        public static int inbox_page_body = 2131755144;
        public static int inbox_page_title = 2131755145;
        public static int inbox_pm_assigned_body = 2131755146;
        public static int inbox_pm_assigned_title = 2131755147;
        public static int inbox_pm_automation_title = 2131755148;
        public static int inbox_pm_due_body = 2131755149;
        public static int inbox_pm_due_title = 2131755150;
        public static int inbox_pm_mention_body = 2131755151;
        public static int inbox_pm_mention_title = 2131755152;
        public static int inbox_pm_watch_body = 2131755153;
        public static int inbox_pm_watch_title = 2131755154;
        public static int inbox_someone = 2131755155;
        public static int incoming_call_body = 2131755156;
        public static int incoming_call_title = 2131755157;
        public static int location_off_alert_body = 2131755160;
        public static int location_off_alert_title = 2131755161;
        public static int network_off_alert_body_mission = 2131755274;
        public static int network_off_alert_body_work = 2131755275;
        public static int network_off_alert_channel = 2131755276;
        public static int network_off_alert_title_mission = 2131755277;
        public static int network_off_alert_title_work = 2131755278;
        public static int no_checkin_alert_body = 2131755279;
        public static int no_checkin_alert_title = 2131755280;
        public static int notification_channel_call = 2131755281;
        public static int notification_channel_name = 2131755282;
        public static int notification_channel_page = 2131755283;
        public static int notification_state_at_work = 2131755284;
        public static int notification_state_default = 2131755285;
        public static int notification_state_leave = 2131755286;
        public static int notification_state_mission = 2131755287;
        public static int notification_state_mission_at_company = 2131755288;
        public static int notification_state_mission_away = 2131755289;
        public static int notification_state_outside = 2131755290;
        public static int notification_text = 2131755291;
        public static int notification_title = 2131755292;
        public static int notification_tracking_active = 2131755293;
        public static int notification_tracking_paused_checked_out = 2131755294;
        public static int notification_tracking_paused_generic = 2131755295;
        public static int notification_tracking_paused_holiday = 2131755296;
        public static int notification_tracking_paused_leave = 2131755297;
        public static int notification_tracking_paused_non_workday = 2131755298;
        public static int notification_tracking_paused_outside_hours = 2131755299;
        public static int pre_end_shift_alert_body = 2131755306;
        public static int pre_end_shift_alert_title = 2131755307;
        public static int react_native_dev_server_ip = 2131755310;
        public static int sync_lag_alert_body = 2131755329;
        public static int sync_lag_alert_title = 2131755330;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820557;
        public static int SplashTheme = 2131821006;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int nfc_tech_filter = 2131951623;

        private xml() {}
    }
}
