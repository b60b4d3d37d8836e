package com.evraro.enginewatch;

public final class R {
    public static final class array {
        public static final int pref_update_display=0x7f060001;
        public static final int pref_update_values=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int billing=0x7f020000;
        public static final int dashboard=0x7f020001;
        public static final int ic_menu_account_list=0x7f020002;
        public static final int ic_menu_refresh=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int progress_alarm=0x7f020005;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f070000;
        public static final int RelativeLayout01=0x7f070002;
        public static final int account_password=0x7f070006;
        public static final int account_user=0x7f070005;
        public static final int label=0x7f070003;
        public static final int message=0x7f070001;
        public static final int quotaDescription=0x7f070009;
        public static final int quotaText=0x7f070007;
        public static final int quotaValue=0x7f070008;
        public static final int value=0x7f070004;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int billing_list=0x7f030001;
        public static final int billing_row2=0x7f030002;
        public static final int edit_account=0x7f030003;
        public static final int list=0x7f030004;
        public static final int quota_alarm=0x7f030005;
        public static final int quota_normal=0x7f030006;
    }
    public static final class string {
        public static final int account_manager_auth=0x7f050036;
        public static final int account_manager_message=0x7f050037;
        public static final int account_manager_title=0x7f050011;
        public static final int accounts_title=0x7f050017;
        public static final int add_account_title=0x7f050022;
        public static final int ae_login=0x7f050015;
        public static final int app_about=0x7f050014;
        public static final int app_name=0x7f050013;
        public static final int app_progress=0x7f05002c;
        public static final int applications_title=0x7f050016;
        public static final int basic_accounts_title=0x7f050012;
        public static final int billing_progress=0x7f05003d;
        public static final int billing_title=0x7f05003f;
        public static final int billing_title_default=0x7f05003e;
        public static final int cancel=0x7f050026;
        public static final int empty_no_accounts=0x7f050045;
        public static final int empty_no_applications=0x7f050047;
        public static final int empty_no_quotas=0x7f050046;
        public static final int error=0x7f050024;
        public static final int error_account=0x7f050025;
        public static final int error_other=0x7f05002b;
        public static final int ewshortcut=0x7f05003b;
        public static final int google_badauth=0x7f050029;
        public static final int google_captcha=0x7f050028;
        public static final int google_generic=0x7f05002a;
        public static final int menu_about=0x7f05001e;
        public static final int menu_add_account=0x7f05001a;
        public static final int menu_app_settings=0x7f05001d;
        public static final int menu_billing=0x7f050042;
        public static final int menu_delete_account=0x7f05001b;
        public static final int menu_edit_account=0x7f05001c;
        public static final int menu_ignore_quota=0x7f050021;
        public static final int menu_list_accounts=0x7f050019;
        public static final int menu_refresh_applications=0x7f050018;
        public static final int menu_set_quota=0x7f05001f;
        public static final int menu_use_global_quota=0x7f050020;
        public static final int menu_webconsole=0x7f050032;
        public static final int menu_webview_exit=0x7f050033;
        public static final int network_error=0x7f050027;
        public static final int no_application=0x7f050031;
        public static final int no_application_title=0x7f050030;
        public static final int no_billing=0x7f05003c;
        public static final int notfications_disabled_text=0x7f050010;
        public static final int notfications_enabled_text=0x7f05000f;
        public static final int notifications_title=0x7f050041;
        public static final int notifications_title_default=0x7f050040;
        public static final int ok=0x7f050023;
        public static final int pref_cat_notifications=0x7f050000;
        public static final int pref_key_appid=0x7f05000b;
        public static final int pref_key_flash=0x7f05000a;
        public static final int pref_key_notifications_enabled=0x7f050007;
        public static final int pref_key_ringtone=0x7f05000c;
        public static final int pref_key_threshold=0x7f05000d;
        public static final int pref_key_update_interval=0x7f050008;
        public static final int pref_key_vibrate=0x7f050009;
        public static final int pref_sum_threshold=0x7f05000e;
        public static final int pref_title_flash=0x7f050005;
        public static final int pref_title_interval=0x7f050002;
        public static final int pref_title_notifications=0x7f050001;
        public static final int pref_title_ringtone=0x7f050003;
        public static final int pref_title_threshold=0x7f050006;
        public static final int pref_title_vibrate=0x7f050004;
        public static final int progress_refresh_applications=0x7f050044;
        public static final int quota_notification_message=0x7f050048;
        public static final int quota_notification_title=0x7f050049;
        public static final int quota_open_dashboard=0x7f050035;
        public static final int quota_progress=0x7f05002d;
        public static final int quota_set_default_toast=0x7f05004c;
        public static final int quota_set_toast=0x7f05004b;
        public static final int quota_set_unchanged_toast=0x7f05004d;
        public static final int quota_threshold_hint=0x7f05004a;
        public static final int quota_title=0x7f05002e;
        public static final int quota_title_default=0x7f05002f;
        public static final int quotalist_account_error_message=0x7f05003a;
        public static final int quotalist_account_error_title=0x7f050039;
        public static final int quotalist_login_error=0x7f050038;
        public static final int service_synchronize=0x7f050043;
        public static final int webview_title=0x7f050034;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
