package androidx.lifecycle.runtime;

public final class R {
    private R() {}

    public static final class id {
        /** View tree lifecycle owner tag. */
        public static int view_tree_lifecycle_owner = 2131296580;

        private id() {}
    }
}
