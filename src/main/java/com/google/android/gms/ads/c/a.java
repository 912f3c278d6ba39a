/*
 * Holds seven int constants in a nested class, each set once in a static initializer to
 * consecutive values; the outer class has no members of its own.
 */
package com.google.android.gms.ads.c;

public final class a {

    public static final class a_2 {
        public static final int s1;
        public static final int s2;
        public static final int s3;
        public static final int s4;
        public static final int s5;
        public static final int s6;
        public static final int s7;

        static {
            s1 = 2131624006;
            s2 = 2131624007;
            s3 = 2131624008;
            s4 = 2131624009;
            s5 = 2131624010;
            s6 = 2131624011;
            s7 = 2131624012;
        }
    }
}
