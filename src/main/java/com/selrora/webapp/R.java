package com.selrora.webapp;

public final class R {
    private R() {}
    public static final class color {
        public static int browser_control_tint = 2130903042;
        public static int launcher_background = 2130903056;
        public static int selrora_widget_accent = 2130903061;
        public static int selrora_widget_divider = 2130903062;
        public static int selrora_widget_muted = 2130903063;
        public static int selrora_widget_positive = 2130903064;
        public static int selrora_widget_surface = 2130903065;
        public static int selrora_widget_text = 2130903066;
        private color() {}
    }
    public static final class drawable {
        public static int browser_control_background = 2131034112;
        public static int browser_control_ripple = 2131034113;
        public static int ic_browser_back = 2131034135;
        public static int ic_browser_forward = 2131034136;
        public static int ic_browser_home = 2131034137;
        public static int ic_browser_keyboard = 2131034138;
        public static int ic_browser_keyboard_locked = 2131034139;
        public static int ic_browser_refresh = 2131034140;
        public static int ic_browser_settings = 2131034141;
        public static int ic_browser_zoom = 2131034142;
        public static int ic_selrora_widget_music = 2131034149;
        public static int ic_selrora_widget_next = 2131034150;
        public static int ic_selrora_widget_pause = 2131034151;
        public static int ic_selrora_widget_play = 2131034152;
        public static int ic_selrora_widget_previous = 2131034153;
        public static int ic_selrora_widget_refresh = 2131034154;
        public static int icon = 2131034155;
        public static int notification_badge = 2131034233;
        public static int selrora_invest_widget_background = 2131034246;
        public static int selrora_launcher_foreground = 2131034247;
        public static int selrora_site = 2131034248;
        public static int selrora_widget_usage_progress_claude = 2131034249;
        public static int selrora_widget_usage_progress_codex = 2131034250;
        private drawable() {}
    }
    public static final class id {
        public static int expanded_label_0 = 2131099698;
        public static int expanded_label_1 = 2131099699;
        public static int expanded_label_2 = 2131099700;
        public static int expanded_label_3 = 2131099701;
        public static int expanded_label_4 = 2131099702;
        public static int expanded_label_5 = 2131099703;
        public static int expanded_value_0 = 2131099704;
        public static int expanded_value_1 = 2131099705;
        public static int expanded_value_2 = 2131099706;
        public static int expanded_value_3 = 2131099707;
        public static int expanded_value_4 = 2131099708;
        public static int expanded_value_5 = 2131099709;
        public static int invest_allocation_basis = 2131099716;
        public static int invest_allocation_body = 2131099717;
        public static int invest_allocation_slot = 2131099718;
        public static int invest_allocation_time = 2131099719;
        public static int invest_allocation_title = 2131099720;
        public static int invest_allocation_unavailable = 2131099721;
        public static int invest_assets = 2131099722;
        public static int invest_assets_change = 2131099723;
        public static int invest_assets_heading = 2131099724;
        public static int invest_assets_time = 2131099725;
        public static int invest_briefing = 2131099726;
        public static int invest_briefing_headline = 2131099727;
        public static int invest_briefing_summary = 2131099728;
        public static int invest_briefing_time = 2131099729;
        public static int invest_chart_pair = 2131099730;
        public static int invest_clock = 2131099731;
        public static int invest_current_ring = 2131099732;
        public static int invest_date = 2131099733;
        public static int invest_legend = 2131099734;
        public static int invest_legend_container = 2131099735;
        public static int invest_legend_current = 2131099736;
        public static int invest_legend_label = 2131099737;
        public static int invest_legend_target = 2131099738;
        public static int invest_message = 2131099739;
        public static int invest_metric_cell = 2131099740;
        public static int invest_metric_change = 2131099741;
        public static int invest_metric_heading = 2131099742;
        public static int invest_metric_label = 2131099743;
        public static int invest_metric_pair = 2131099744;
        public static int invest_metric_row = 2131099745;
        public static int invest_metric_time = 2131099746;
        public static int invest_metric_value = 2131099747;
        public static int invest_metrics = 2131099748;
        public static int invest_notification = 2131099749;
        public static int invest_notification_body = 2131099750;
        public static int invest_notification_time = 2131099751;
        public static int invest_notification_title = 2131099752;
        public static int invest_refresh = 2131099753;
        public static int invest_row = 2131099754;
        public static int invest_rows = 2131099755;
        public static int invest_status = 2131099756;
        public static int invest_target_ring = 2131099757;
        public static int invest_title = 2131099758;
        public static int invest_total = 2131099759;
        public static int invest_usage = 2131099760;
        public static int invest_usage_progress_claude = 2131099761;
        public static int invest_usage_progress_codex = 2131099762;
        public static int invest_usage_remaining = 2131099763;
        public static int invest_usage_row = 2131099764;
        public static int invest_usage_status = 2131099765;
        public static int invest_usage_title = 2131099766;
        public static int invest_weather = 2131099767;
        public static int invest_weather_location = 2131099768;
        public static int invest_world = 2131099769;
        public static int invest_world_clock_cell = 2131099770;
        public static int invest_world_clock_row = 2131099771;
        public static int invest_world_date = 2131099772;
        public static int invest_world_detail = 2131099773;
        public static int invest_world_heading = 2131099774;
        public static int invest_world_name = 2131099775;
        public static int invest_world_offset = 2131099776;
        public static int invest_world_rows = 2131099777;
        public static int invest_world_time = 2131099778;
        public static int overview_allocation = 2131099790;
        public static int overview_bar = 2131099791;
        public static int overview_briefing = 2131099792;
        public static int overview_briefing_body = 2131099793;
        public static int overview_briefing_title = 2131099794;
        public static int overview_change = 2131099795;
        public static int overview_current_label = 2131099796;
        public static int overview_current_ring = 2131099797;
        public static int overview_dates = 2131099798;
        public static int overview_legend = 2131099799;
        public static int overview_legend_label = 2131099800;
        public static int overview_legend_left = 2131099801;
        public static int overview_legend_right = 2131099802;
        public static int overview_metrics = 2131099803;
        public static int overview_target_label = 2131099804;
        public static int overview_target_ring = 2131099805;
        public static int overview_total = 2131099806;
        public static int overview_updated = 2131099807;
        public static int overview_usage = 2131099808;
        public static int overview_weather = 2131099809;
        public static int usage_line = 2131099831;
        public static int widget_music_artist = 2131099835;
        public static int widget_music_card = 2131099836;
        public static int widget_music_cover = 2131099837;
        public static int widget_music_next = 2131099838;
        public static int widget_music_open = 2131099839;
        public static int widget_music_play = 2131099840;
        public static int widget_music_previous = 2131099841;
        public static int widget_music_status = 2131099842;
        public static int widget_music_title = 2131099843;
        private id() {}
    }
    public static final class layout {
        public static int notification_allocation_legend = 2131230733;
        public static int notification_allocation_legend_dense = 2131230734;
        public static int notification_overview_compact = 2131230737;
        public static int notification_overview_expanded = 2131230738;
        public static int notification_usage_row = 2131230750;
        public static int notification_usage_row_dense = 2131230751;
        public static int selrora_invest_widget = 2131230752;
        public static int selrora_invest_widget_allocation_stack = 2131230753;
        public static int selrora_invest_widget_allocation_stack_wide = 2131230754;
        public static int selrora_invest_widget_allocation_wide = 2131230755;
        public static int selrora_invest_widget_legend = 2131230756;
        public static int selrora_invest_widget_metric = 2131230757;
        public static int selrora_invest_widget_metric_row = 2131230758;
        public static int selrora_invest_widget_row = 2131230759;
        public static int selrora_invest_widget_usage = 2131230760;
        public static int selrora_invest_widget_world_clock = 2131230761;
        public static int selrora_invest_widget_world_clock_row = 2131230762;
        private layout() {}
    }
    public static final class string {
        public static int app_name = 2131361793;
        public static int selrora_invest_widget_description = 2131361853;
        public static int selrora_invest_widget_name = 2131361854;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131427328;
        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int selrora_invest_widget = 2131558401;
        private xml() {}
    }
}
