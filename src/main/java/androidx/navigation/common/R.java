package androidx.navigation.common;

public final class R {

    public static final class attr {
        public static final int action = 2130903040;
        public static final int argType = 2130903094;
        public static final int destination = 2130903358;
        public static final int enterAnim = 2130903411;
        public static final int exitAnim = 2130903422;
        public static final int launchSingleTop = 2130903594;
        public static final int mimeType = 2130903888;
        public static final int nullable = 2130903949;
        public static final int popEnterAnim = 2130903988;
        public static final int popExitAnim = 2130903989;
        public static final int popUpTo = 2130903990;
        public static final int popUpToInclusive = 2130903991;
        public static final int popUpToSaveState = 2130903992;
        public static final int restoreState = 2130904018;
        public static final int route = 2130904023;
        public static final int startDestination = 2130904081;
        public static final int uri = 2130904279;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int NavAction_android_id = 0;
        public static final int NavAction_destination = 1;
        public static final int NavAction_enterAnim = 2;
        public static final int NavAction_exitAnim = 3;
        public static final int NavAction_launchSingleTop = 4;
        public static final int NavAction_popEnterAnim = 5;
        public static final int NavAction_popExitAnim = 6;
        public static final int NavAction_popUpTo = 7;
        public static final int NavAction_popUpToInclusive = 8;
        public static final int NavAction_popUpToSaveState = 9;
        public static final int NavAction_restoreState = 10;
        public static final int NavArgument_android_defaultValue = 1;
        public static final int NavArgument_android_name = 0;
        public static final int NavArgument_argType = 2;
        public static final int NavArgument_nullable = 3;
        public static final int NavDeepLink_android_autoVerify = 0;
        public static final int NavDeepLink_action = 1;
        public static final int NavDeepLink_mimeType = 2;
        public static final int NavDeepLink_uri = 3;
        public static final int NavGraphNavigator_startDestination = 0;
        public static final int[] NavAction = {16842960, 2130903358, 2130903411, 2130903422, 2130903594, 2130903988, 2130903989, 2130903990, 2130903991, 2130903992, 2130904018};
        public static final int Navigator_android_label = 0;
        public static final int Navigator_android_id = 1;
        public static final int Navigator_route = 2;
        public static final int[] NavArgument = {16842755, 16843245, 2130903094, 2130903949};
        public static final int[] NavDeepLink = {16844014, 2130903040, 2130903888, 2130904279};
        public static final int[] NavGraphNavigator = {2130904081};
        public static final int[] Navigator = {16842753, 16842960, 2130904023};

        private styleable() {
        }
    }

    private R() {
    }
}
