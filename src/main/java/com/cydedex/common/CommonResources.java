/*
 * Holds public static arrays of integer resource identifiers that callers index by position. The
 * values are written as integer literals, not as references to generated R fields.
 */
package com.cydedex.common;

/**
 * 资源 ID 数组
 */
public final class CommonResources {
    public static final int[] indicatorIds = new int[] { 2131230854, 2131230855, 2131230856, 2131230857 };

    public static final int[] placeholderIds = new int[] { 2131230841, 2131230841 };

    public static final int[] iconIds = new int[] { 2131232261, 2131232262, 2131232263, 2131232264, 2131232265 };
    public static final int[] iconIdsAlt = new int[] { 2131232261, 2131232262, 2131232263, 2131232264, 2131232265 };

}
