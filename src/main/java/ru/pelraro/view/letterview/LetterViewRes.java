/*
 * Holds the resource identifiers and attribute indices that LetterView reads: dimension ids for
 * sizing, the attribute array passed to obtainStyledAttributes with an index constant for each of
 * its entries, and the default style used by the two-argument constructor.
 */
package ru.pelraro.view.letterview;

public final class LetterViewRes {

    public static final class DimenRes {
        public static final int defaultLineHeight = 2131361935;

        public static final int bubbleMarginLeft = 2131361936;

        public static final int bubbleMarginRight = 2131361937;

        public static final int bubbleBaseWidth = 2131361939;
    }

    /**
     * Each constant is a position in styleable and must stay in step with that array's order.
     */
    public static final class StyleableAttrs {
        public static final int moreInline = 0;

        public static final int lineHeight = 3;

        public static final int bubbleLayout = 12;

        public static final int animate = 11;

        public static final int horizontalSpacing = 1;

        public static final int minWidth = 4;

        public static final int maxLines = 5;

        public static final int moreLabelLayout = 8;

        public static final int moreLabelFormat = 10;

        public static final int moreLabelText = 9;

        public static final int firstMargin = 6;

        public static final int lastMargin = 7;

        public static final int verticalSpacing = 2;

        /**
         * The order of this array defines the indices above; for example, horizontalSpacing reads
         * entry 1 and bubbleLayout entry 12.
         */
        public static final int[] styleable = new int[] {
                16843101,
                2130772054,
                2130772055,
                2130772056,
                2130772057,
                2130772058,
                2130772059,
                2130772060,
                2130772061,
                2130772062,
                2130772063,
                2130772064,
                2130772065
        };

        public static final int[] extraAttrs = new int[] {
                2130772125,
                2130772126,
                2130772127,
                2130772128,
                2130772129,
                2130772130,
                2130772131,
                2130772132,
                2130772133,
                2130772134
        };
    }

    /**
     * Default style applied by the two-argument LetterView constructor.
     */
    public static final class StyleRes {
        public static final int style = 2130771978;
    }
}
