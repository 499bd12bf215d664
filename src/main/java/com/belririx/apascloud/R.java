package com.belririx.apascloud;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_apas = 2130968597;

    public static int ic_push_alert = 2130968604;

    public static int belririx_app_icon = 2130968618;

    public static int belririx_header_logo = 2130968619;

    public static int belririx_logo = 2130968620;

    public static int belririx_wordmark = 2130968621;

    public static int belririx_wordmark_transparent = 2130968622;

    private drawable() {}
  }

  public static final class string {
    public static int active_faults = 2131296256;

    public static int api_only_note = 2131296258;

    public static int app_name = 2131296259;

    public static int app_schswt_ctrl = 2131296260;

    public static int app_system_ctrl = 2131296261;

    public static int approval_mandatory = 2131296262;

    public static int approved = 2131296263;

    public static int authorized_field_operations = 2131296264;

    public static int cancel = 2131296273;

    public static int centralized_alerts = 2131296274;

    public static int centralized_alerts_help = 2131296275;

    public static int claim_code = 2131296276;

    public static int claim_help = 2131296277;

    public static int claim_title = 2131296278;

    public static int cloud_link = 2131296281;

    public static int config_group_1 = 2131296300;

    public static int config_group_10 = 2131296301;

    public static int config_group_10_help = 2131296302;

    public static int config_group_11 = 2131296303;

    public static int config_group_11_help = 2131296304;

    public static int config_group_12 = 2131296305;

    public static int config_group_12_help = 2131296306;

    public static int config_group_13 = 2131296307;

    public static int config_group_13_help = 2131296308;

    public static int config_group_14 = 2131296309;

    public static int config_group_14_help = 2131296310;

    public static int config_group_15 = 2131296311;

    public static int config_group_15_help = 2131296312;

    public static int config_group_16 = 2131296313;

    public static int config_group_16_help = 2131296314;

    public static int config_group_1_help = 2131296315;

    public static int config_group_2 = 2131296316;

    public static int config_group_2_help = 2131296317;

    public static int config_group_3 = 2131296318;

    public static int config_group_3_help = 2131296319;

    public static int config_group_4 = 2131296320;

    public static int config_group_4_help = 2131296321;

    public static int config_group_5 = 2131296322;

    public static int config_group_5_help = 2131296323;

    public static int config_group_6 = 2131296324;

    public static int config_group_6_help = 2131296325;

    public static int config_group_7 = 2131296326;

    public static int config_group_7_help = 2131296327;

    public static int config_group_8 = 2131296328;

    public static int config_group_8_help = 2131296329;

    public static int config_group_9 = 2131296330;

    public static int config_group_9_help = 2131296331;

    public static int configuration = 2131296332;

    public static int configuration_applied = 2131296333;

    public static int configuration_help = 2131296334;

    public static int confirm_claim_code = 2131296335;

    public static int confirm_device_id = 2131296336;

    public static int confirmed_value = 2131296337;

    public static int controller_rejected = 2131296338;

    public static int controller_timed_out = 2131296339;

    public static int create_invitation = 2131296340;

    public static int custom = 2131296341;

    public static int device_status = 2131296344;

    public static int device_support = 2131296345;

    public static int device_support_help = 2131296346;

    public static int devices = 2131296347;

    public static int disabled = 2131296348;

    public static int electrical_history = 2131296350;

    public static int electrical_history_help = 2131296351;

    public static int email_or_phone = 2131296352;

    public static int enabled = 2131296353;

    public static int fault_history = 2131296354;

    public static int fault_history_help = 2131296355;

    public static int feed_control = 2131296357;

    public static int feed_start = 2131296358;

    public static int feed_stop = 2131296359;

    public static int field_commissioning = 2131296360;

    public static int field_commissioning_help = 2131296361;

    public static int firmware = 2131296362;

    public static int from_value = 2131296363;

    public static int gcm_defaultSenderId = 2131296364;

    public static int generator_fuel = 2131296365;

    public static int generator_runtime = 2131296366;

    public static int generator_state = 2131296367;

    public static int generator_status = 2131296368;

    public static int generator_summary = 2131296369;

    public static int google_api_key = 2131296370;

    public static int google_app_id = 2131296371;

    public static int google_crash_reporting_api_key = 2131296372;

    public static int google_storage_bucket = 2131296373;

    public static int hide = 2131296374;

    public static int history_to_display = 2131296375;

    public static int hours_24 = 2131296376;

    public static int inactive = 2131296378;

    public static int interval_24_help = 2131296380;

    public static int invite_owner = 2131296381;

    public static int invite_owner_help = 2131296382;

    public static int language = 2131296383;

    public static int language_help = 2131296384;

    public static int last_communication = 2131296385;

    public static int latest_pzem = 2131296386;

    public static int live_electrical_data = 2131296387;

    public static int load_graphs = 2131296388;

    public static int load_selected_history = 2131296389;

    public static int loading = 2131296390;

    public static int loading_controller_status = 2131296391;

    public static int loading_saved_configuration = 2131296392;

    public static int loading_saved_configuration_help = 2131296393;

    public static int modify = 2131296452;

    public static int nav_add_device = 2131296453;

    public static int nav_alerts = 2131296454;

    public static int nav_devices = 2131296455;

    public static int nav_field_setup = 2131296456;

    public static int nav_invitations = 2131296457;

    public static int nav_more = 2131296458;

    public static int nav_support = 2131296459;

    public static int never = 2131296461;

    public static int no_active_faults = 2131296462;

    public static int no_approved_devices = 2131296463;

    public static int no_approved_devices_help = 2131296464;

    public static int no_contact = 2131296465;

    public static int no_controller_readback = 2131296466;

    public static int no_database_samples = 2131296467;

    public static int no_selected_transitions = 2131296468;

    public static int no_valid_samples = 2131296469;

    public static int not_reported = 2131296470;

    public static int off = 2131296472;

    public static int offline = 2131296473;

    public static int on = 2131296474;

    public static int one_day = 2131296475;

    public static int one_hour = 2131296476;

    public static int online = 2131296477;

    public static int open_status = 2131296478;

    public static int output_control = 2131296479;

    public static int output_control_help = 2131296480;

    public static int owner_email = 2131296481;

    public static int owner_fleet = 2131296482;

    public static int owner_technician_access = 2131296483;

    public static int password = 2131296484;

    public static int permanent_device_id = 2131296485;

    public static int physical_value = 2131296486;

    public static int power = 2131296487;

    public static int power_factor = 2131296488;

    public static int project_id = 2131296489;

    public static int push_active = 2131296490;

    public static int push_body = 2131296491;

    public static int push_channel = 2131296492;

    public static int push_disable = 2131296493;

    public static int push_disabled = 2131296494;

    public static int push_enable = 2131296495;

    public static int push_explanation = 2131296496;

    public static int push_failed = 2131296497;

    public static int push_not_configured = 2131296498;

    public static int push_permission_denied = 2131296499;

    public static int push_settings = 2131296500;

    public static int push_title = 2131296501;

    public static int read = 2131296504;

    public static int refresh = 2131296505;

    public static int refresh_saved = 2131296506;

    public static int reset_fuel = 2131296507;

    public static int restoring_session = 2131296508;

    public static int revision_summary = 2131296509;

    public static int running = 2131296510;

    public static int samples_loaded = 2131296511;

    public static int saved_controller_configuration = 2131296512;

    public static int select_history_help = 2131296513;

    public static int show = 2131296515;

    public static int sign_in_help = 2131296516;

    public static int sign_in_securely = 2131296517;

    public static int sign_in_title = 2131296518;

    public static int sign_out_securely = 2131296519;

    public static int source_value = 2131296521;

    public static int status = 2131296525;

    public static int submit_for_approval = 2131296527;

    public static int system_configuration = 2131296529;

    public static int system_status = 2131296530;

    public static int system_status_help = 2131296531;

    public static int to_value = 2131296534;

    public static int turn_off = 2131296537;

    public static int turn_on = 2131296538;

    public static int ungrouped_devices = 2131296539;

    public static int unknown = 2131296540;

    public static int update = 2131296541;

    public static int view = 2131296542;

    public static int voltage = 2131296543;

    public static int waiting_controller_ack = 2131296544;

    private string() {}
  }

  public static final class style {
    public static int Theme_APASCloud = 2131361801;

    private style() {}
  }

  public static final class xml {
    public static int locales_config = 2131492864;

    private xml() {}
  }
}
