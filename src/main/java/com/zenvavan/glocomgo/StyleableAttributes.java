package com.zenvavan.glocomgo;

/**
 * These arrays are shared static state. Changing an element changes it for every reader, so keep
 * the contents fixed.
 */
public  final  class StyleableAttributes {

    public static final int[] toolbarAttrs = new int[]{2130968781, 2130969317, 2130969335, 2130969451, 2130969452, 2130969453, 2130969454};

    public static final int[] chipAttrs = new int[]{2130968842, 2130968843, 2130968844};

    public static final int[] badgeAttrs = new int[]{2130968951, 2130969518, 2130969529};

    public static final int[] buttonAttrs = new int[]{2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107};

    public static final int[] cardAttrs = new int[]{2130969168, 2130969169, 2130969170, 2130969171};

    public static final int[] switchAttrs = new int[]{2130969509, 2130969510};
}
