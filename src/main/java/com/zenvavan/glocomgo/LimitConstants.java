/*
 * Holds two shared boxed Integer limits, 2 and 10.
 */
package com.zenvavan.glocomgo;

public final class LimitConstants {

    public final static Integer SMALL_LIMIT = 2;
    public final static Integer LARGE_LIMIT = 10;
}
