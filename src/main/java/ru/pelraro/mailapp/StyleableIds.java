/*
 * Holds fixed arrays of integer attribute ids under numbered group names, plus aliases that give
 * some view names the arrays generated in com.my.mail.R.styleable. Within each array the ids run
 * in ascending order, and many ids appear in more than one group. Nothing here is computed: the
 * numbered arrays are literals, and the aliases are read from R when the nested class is
 * initialized.
 */
package ru.pelraro.mailapp;

// Attribute id arrays of the styleable resources
public final class StyleableIds {
    /**
     * Callers that read attributes through one of these arrays get results indexed by position in
     * the array, so inserting or removing an id shifts the index of every later entry; final fixes
     * only which array each name refers to.
     */
    public static final class Styleable {
        /**
         * A one-id group, so a lookup through it has a single slot, index 0; this id is also the
         * one skipped in styleableGroup02.
         */
        public static final int[] styleableGroup01 = { 2130771981 };
        /**
         * Twenty-seven ids: 2130771975, then 2130771980 through 2130772005 without 2130771981,
         * then 2130772187 last, which also sits at index 42 of styleableGroup50.
         */
        public static final int[] styleableGroup02 = { 2130771975, 2130771980, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005, 2130772187 };
        /**
         * The same single id opens styleableGroup32.
         */
        public static final int[] styleableGroup03 = { 16842931 };
        public static final int[] styleableGroup04 = { 16843071 };
        /**
         * Holds no ids, so any index into it throws ArrayIndexOutOfBoundsException.
         */
        public static final int[] styleableGroup05 = {  };
        /**
         * Five of these six ids also appear in styleableGroup02; only 2130772006, the last, is new
         * here.
         */
        public static final int[] styleableGroup06 = { 2130771975, 2130771985, 2130771986, 2130771990, 2130771992, 2130772006 };
        public static final int[] styleableGroup07 = { 2130772007, 2130772008 };
        public static final int[] styleableGroup08 = { 2130772009, 2130772010, 2130772011 };
        /**
         * Eleven smaller ids come first and four larger ones after, which keeps the ascending
         * order used in every group.
         */
        public static final int[] styleableGroup09 = { 16842950, 16842951, 16842952, 16842953, 16842954, 16842955, 16842956, 16842957, 16842958, 16842959, 16842994, 2130772012, 2130772013, 2130772014, 2130772015 };
        /**
         * The same id is the second entry of styleableGroup27.
         */
        public static final int[] styleableGroup10 = { 16843049 };
        public static final int[] styleableGroup11 = { 2130772016 };
        public static final int[] styleableGroup12 = { 2130772017 };
        public static final int[] styleableGroup13 = { 2130772018 };
        public static final int[] styleableGroup14 = { 2130772019 };
        public static final int[] styleableGroup15 = { 2130772020, 2130772021, 2130772022, 2130772023, 2130772024 };
        public static final int[] styleableGroup16 = { 2130772025 };
        public static final int[] styleableGroup17 = { 2130772026, 2130772027 };
        public static final int[] styleableGroup18 = { 2130772028 };
        public static final int[] styleableGroup19 = { 2130772029 };
        public static final int[] styleableGroup20 = { 2130772030, 2130772031, 2130772032, 2130772033, 2130772034, 2130772035, 2130772036, 2130772037 };
        public static final int[] styleableGroup21 = { 2130772038, 2130772039 };
        public static final int[] styleableGroup22 = { 2130772040 };
        public static final int[] styleableGroup23 = { 2130772041, 2130772042, 2130772043, 2130772044 };
        public static final int[] styleableGroup24 = { 2130771974, 2130771976 };
        public static final int[] styleableGroup25 = { 2130772045, 2130772046, 2130772047 };
        /**
         * Shares 2130771974 with styleableGroup24, where it is index 0 rather than index 1 as
         * here.
         */
        public static final int[] styleableGroup26 = { 2130771972, 2130771974, 2130772048, 2130772049, 2130772050 };
        public static final int[] styleableGroup27 = { 16842976, 16843049, 16843685, 2130772051 };
        public static final int[] styleableGroup28 = { 2130772052 };
        public static final int[] styleableGroup29 = { 2130772053 };
        public static final int[] styleableGroup30 = { 16843101, 2130772054, 2130772055, 2130772056, 2130772057, 2130772058, 2130772059, 2130772060, 2130772061, 2130772062, 2130772063, 2130772064, 2130772065 };
        /**
         * 16842927 also opens styleableGroup45, 48 and 51, and 2130771989 also appears in
         * styleableGroup02.
         */
        public static final int[] styleableGroup31 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130771989, 2130772066, 2130772067, 2130772068 };
        public static final int[] styleableGroup32 = { 16842931, 16842996, 16842997, 16843137 };
        /**
         * Both ids also appear, in the same order, inside styleableGroup48.
         */
        public static final int[] styleableGroup33 = { 16843436, 16843437 };
        public static final int[] styleableGroup34 = { 2130772069, 2130772070, 2130772071 };
        public static final int[] styleableGroup35 = { 2130772072 };
        /**
         * The first five ids recur in styleableGroup37, but the sixth, 16843232, does not;
         * styleableGroup37 has 16843233 instead.
         */
        public static final int[] styleableGroup36 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
        public static final int[] styleableGroup37 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130772073, 2130772074, 2130772075, 2130772076 };
        public static final int[] styleableGroup38 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130772077 };
        public static final int[] styleableGroup39 = { 2130772078, 2130772079, 2130772080, 2130772081, 2130772082, 2130772083, 2130772084, 2130772085, 2130772086, 2130772087, 2130772088, 2130772089, 2130772090 };
        public static final int[] styleableGroup40 = { 16843126, 2130772091 };
        public static final int[] styleableGroup41 = { 2130772092 };
        public static final int[] styleableGroup42 = { 16843506, 2130772093, 2130772094, 2130772095, 2130772096, 2130772097 };
        public static final int[] styleableGroup43 = { 2130772098, 2130772099, 2130772100, 2130772101, 2130772102 };
        public static final int[] styleableGroup44 = { 2130772103, 2130772104, 2130772105, 2130772106, 2130772107, 2130772108, 2130772109, 2130772110 };
        public static final int[] styleableGroup45 = { 16842927, 16842964, 16843072, 2130772111, 2130772112, 2130772113 };
        public static final int[] styleableGroup46 = { 16842970, 16843039, 16843296, 16843364, 2130772114, 2130772115, 2130772116, 2130772117, 2130772118, 2130772119, 2130772120, 2130772121, 2130772122, 2130772123, 2130772124 };
        public static final int[] styleableGroup47 = { 2130772125, 2130772126, 2130772127, 2130772128, 2130772129, 2130772130, 2130772131, 2130772132, 2130772133, 2130772134 };
        public static final int[] styleableGroup48 = { 16842927, 16842964, 16843125, 16843126, 16843362, 16843436, 16843437, 2130772135, 2130772136, 2130772137, 2130772138 };
        public static final int[] styleableGroup49 = { 16843044, 16843045, 16843074, 2130772139, 2130772140, 2130772141, 2130772142, 2130772143, 2130772144, 2130772145 };
        /**
         * Eighty-three ids: one smaller id at index 0, then the unbroken run 2130772146 to
         * 2130772227, so for k from 1 to 82 the entry at index k is 2130772145 + k; for example,
         * index 82 holds 2130772227.
         */
        public static final int[] styleableGroup50 = { 16842839, 2130772146, 2130772147, 2130772148, 2130772149, 2130772150, 2130772151, 2130772152, 2130772153, 2130772154, 2130772155, 2130772156, 2130772157, 2130772158, 2130772159, 2130772160, 2130772161, 2130772162, 2130772163, 2130772164, 2130772165, 2130772166, 2130772167, 2130772168, 2130772169, 2130772170, 2130772171, 2130772172, 2130772173, 2130772174, 2130772175, 2130772176, 2130772177, 2130772178, 2130772179, 2130772180, 2130772181, 2130772182, 2130772183, 2130772184, 2130772185, 2130772186, 2130772187, 2130772188, 2130772189, 2130772190, 2130772191, 2130772192, 2130772193, 2130772194, 2130772195, 2130772196, 2130772197, 2130772198, 2130772199, 2130772200, 2130772201, 2130772202, 2130772203, 2130772204, 2130772205, 2130772206, 2130772207, 2130772208, 2130772209, 2130772210, 2130772211, 2130772212, 2130772213, 2130772214, 2130772215, 2130772216, 2130772217, 2130772218, 2130772219, 2130772220, 2130772221, 2130772222, 2130772223, 2130772224, 2130772225, 2130772226, 2130772227 };
        /**
         * Seven ids here also appear in styleableGroup02, and 16843072 also appears in
         * styleableGroup45.
         */
        public static final int[] styleableGroup51 = { 16842927, 16843072, 2130771980, 2130771984, 2130772000, 2130772001, 2130772002, 2130772003, 2130772005, 2130772228, 2130772229, 2130772230, 2130772231, 2130772232, 2130772233, 2130772234, 2130772235, 2130772236, 2130772237, 2130772238, 2130772239, 2130772240 };
        public static final int[] styleableGroup52 = { 2130772241 };
        public static final int[] styleableGroup53 = { 16842970, 2130772242, 2130772243 };
        /**
         * 16842960 recurs from styleableGroup36 and 37, and 16842994 from styleableGroup09.
         */
        public static final int[] styleableGroup54 = { 16842960, 16842994, 16842995 };
        // The views below read their attributes under these names.
        public static final int[] QuickActionView = com.my.mail.R.styleable.QuickActionView;
        public static final int[] SwitchScreenPreference = com.my.mail.R.styleable.SwitchScreenPreference;
        public static final int[] cropImageView = com.my.mail.R.styleable.CropImageView;
        public static final int[] counterTextView = com.my.mail.R.styleable.CounterTextView;
        public static final int[] accountImageView = com.my.mail.R.styleable.AccountImageView;
        public static final int[] checkedRoundedImageViewOverlay = com.my.mail.R.styleable.CheckedRoundedImageViewOverlay;
        public static final int[] checkedRoundedImageViewAnimation = com.my.mail.R.styleable.CheckedRoundedImageViewAnimation;
        public static final int[] roundedImageView = com.my.mail.R.styleable.RoundedImageView;
    }
}
