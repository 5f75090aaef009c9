/*
 * Holds shared constants for the interstitial package: two String keys at the top level, and int
 * values grouped into nested final holder classes. The holders are ViewTypes and its sub-groups.
 * Each holder has only a private constructor, so callers read the static final values and never
 * create instances. The values are compile-time constants, so users get them copied in when they
 * compile.
 */
package com.calvoria.ij.interstitial;

// 常量
public final class AdConstants {

    public static final String PREFIX = "gdt_tt_";
    public static final String GROUP_INDEX_KEY = "GroupIndex";

    /**
     * The values 1 to 5 run in order with no gaps.
     */
    public final class Modes {
        public static final int MODE_ONE = 1;
        public static final int MODE_TWO = 2;
        public static final int MODE_THREE = 3;
        public static final int MODE_FOUR = 4;
        public static final int MODE_FIVE = 5;

        /**
         * A private, empty constructor keeps the holder from being created outside AdConstants.
         */
        private Modes() {

        }
    }

    /**
     * The values are not in the order they are declared: TYPE_B is 2 and TYPE_C is 1. Code that
     * matches on these must compare values, not rely on declaration order.
     */
    public final class ViewTypes {
        public static final int TYPE_A = 0;
        public static final int TYPE_B = 2;
        public static final int TYPE_C = 1;
        public static final int TYPE_D = 3;
        public static final int TYPE_E = 4;

        private ViewTypes() {

        }

        /**
         * These groups are nested inside ViewTypes and are reached as
         * AdConstants.ViewTypes.<Group>.<NAME>.
         */
        public final class Sizes {
            public static final int SIZE_A = 10;
            public static final int SIZE_B = 3;
            public static final int SIZE_C = 0;

            private Sizes() {

            }
        }

        public final class Orientations {
            public static final int ORIENT_A = 12;
            public static final int ORIENT_B = 11;
            public static final int ORIENT_C = 1;
            public static final int ORIENT_D = 7;

            private Orientations() {

            }
        }

        public final class Gravities {
            public static final int GRAVITY_A = 9;
            public static final int GRAVITY_B = 14;
            public static final int GRAVITY_C = 2;

            private Gravities() {

            }
        }

        public final class Margins {
            public static final int MARGIN_A = 8;

            private Margins() {

            }
        }

        public final class Colors {
            public static final int COLOR_A = 4;
            public static final int COLOR_B = 8;

            private Colors() {

            }
        }

        public final class Layouts {
            public static final int LAYOUT_A = 3;
            public static final int LAYOUT_B = 6;

            private Layouts() {

            }
        }

        public final class SlotSizes {

            public static final int SLOT_A = 5;
            public static final int SLOT_B = 13;

            private SlotSizes() {

            }
        }
    }

}
