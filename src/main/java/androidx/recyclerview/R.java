package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled = 2130837526;
        public static int fastScrollHorizontalThumbDrawable = 2130837527;
        public static int fastScrollHorizontalTrackDrawable = 2130837528;
        public static int fastScrollVerticalThumbDrawable = 2130837529;
        public static int fastScrollVerticalTrackDrawable = 2130837530;
        public static int layoutManager = 2130837554;
        public static int recyclerViewStyle = 2130837572;
        public static int reverseLayout = 2130837579;
        public static int spanCount = 2130837601;
        public static int stackFromEnd = 2130837602;
    }

    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness = 2130968618;
        public static int fastscroll_margin = 2130968619;
        public static int fastscroll_minimum_range = 2130968620;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2130968621;
        public static int item_touch_helper_swipe_escape_max_velocity = 2130968622;
        public static int item_touch_helper_swipe_escape_velocity = 2130968623;
    }

    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 2131165307;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] RecyclerView = new int[] {16842948, 16842987, 16842993, 2130837526, 2130837527, 2130837528, 2130837529, 2130837530, 2130837554, 2130837579, 2130837601, 2130837602};
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
