package com.dalrevo.companion.widgets;

public final class R {

    public static final class drawable {
        public static final int drone_topview = 2131165333;
        public static final int ic_compass = 2131165344;
        public static final int ic_compass_north = 2131165345;
        public static final int ic_drone = 2131165346;
        public static final int ic_home_location = 2131165347;
        public static final int ic_map_layers = 2131165359;
        public static final int ic_map_user_location = 2131165365;
        public static final int ic_map_vehicle2 = 2131165367;
        public static final int ic_more_actions = 2131165377;
        public static final int ic_route_waypoint_label = 2131165387;
        public static final int ic_route_waypoint_label_selected = 2131165388;
        public static final int ic_waypoint = 2131165396;
        public static final int map_hybrid = 2131165414;
        public static final int map_normal = 2131165415;
        public static final int map_satellite = 2131165416;
        public static final int map_terraim = 2131165417;
        public static final int map_terrain = 2131165418;
        public static final int mission_route = 2131165449;
        public static final int navigation = 2131165487;

        private drawable() {
        }
    }

    public static final class string {
        public static final int off = 2131835867;
        public static final int open_project = 2131835974;
        public static final int record = 2131836561;
        public static final int restart_recording = 2131836727;
        public static final int stream_action_cancel = 2131839119;
        public static final int stream_action_connecting = 2131839120;
        public static final int stream_action_retry = 2131839121;
        public static final int stream_action_start = 2131839122;
        public static final int stream_action_stop = 2131839123;
        public static final int stream_stat_bitrate = 2131839139;
        public static final int stream_stat_dropped = 2131839140;
        public static final int stream_stat_fps = 2131839141;
        public static final int stream_stat_quality = 2131839142;
        public static final int stream_state_connecting = 2131839143;
        public static final int stream_state_error = 2131839144;
        public static final int stream_state_live = 2131839145;
        public static final int stream_state_offline = 2131839146;
        public static final int stream_state_reconnecting = 2131839147;
        public static final int stream_status_connection_warning = 2131839148;
        public static final int stream_status_offline = 2131839149;
        public static final int upload = 2131839673;

        private string() {
        }
    }

    private R() {
    }
}
