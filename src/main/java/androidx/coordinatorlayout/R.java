package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903147;
        public static int keylines = 2130903209;
        public static int layout_anchor = 2130903213;
        public static int layout_anchorGravity = 2130903214;
        public static int layout_behavior = 2130903215;
        public static int layout_dodgeInsetEdges = 2130903216;
        public static int layout_insetEdge = 2130903217;
        public static int layout_keyline = 2130903218;
        public static int statusBarBackground = 2130903298;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131230790;
        public static int end = 2131230815;
        public static int left = 2131230843;
        public static int none = 2131230855;
        public static int right = 2131230869;
        public static int start = 2131230900;
        public static int top = 2131230926;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131624303;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {2130903209, 2130903298};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130903213, 2130903214, 2130903215, 2130903216, 2130903217, 2130903218};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }
}
