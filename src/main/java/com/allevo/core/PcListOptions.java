/*
 * Filters and orders PC list rows by status code, occupancy and exclusion, with label arrays whose
 * positions match the filter and sort numbers. matches decides whether a row is shown, and compare
 * orders two rows by its sort's key. compare then falls back to natural name order and finally to
 * the id, so distinct ids never tie.
 */
package com.allevo.core;

/** Filter and ordering semantics for the PC list. */
public final class PcListOptions {
    /**
     * Each label's index is the filter or sort number its row uses, so reordering these arrays
     * changes the meaning of the choices.
     */
    public static final String[] FILTERS = {"전체", "연결 가능", "온라인", "사용·예약 중", "오프라인", "제외된 PC"};
    public static final String[] SORTS = {"이름순", "연결 가능 우선", "온라인 우선", "지점·구역순"};

    private PcListOptions() {}

    /**
     * Any filter number outside 1 to 5, including 0, matches every row.
     */
    public static boolean matches(int filter, int status, boolean adultExcluded, boolean occupied) {
        switch (filter) {
            case 1: return status == 1 && !adultExcluded && !occupied;
            case 2: return status != 0;
            case 3: return occupied || status == 2 || status == 3;
            case 4: return status == 0;
            case 5: return adultExcluded;
            default: return true;
        }
    }

    public static int compare(int sort, String nameA, String siteA, String zoneA, int statusA,
                              boolean occupiedA, boolean excludedA, long idA,
                              String nameB, String siteB, String zoneB, int statusB,
                              boolean occupiedB, boolean excludedB, long idB) {
        // Sort 1 orders by rank, sort 2 puts any non-zero status before status 0, and sort 3
        // orders by site and then zone; any other sort goes straight to the name.
        int result = 0;
        if (sort == 1) {
            result = Integer.compare(rank(statusA, occupiedA, excludedA), rank(statusB, occupiedB, excludedB));
        } else if (sort == 2) {
            result = Integer.compare(statusA == 0 ? 1 : 0, statusB == 0 ? 1 : 0);
        } else if (sort == 3) {
            result = natural(siteA, siteB);
            if (result == 0) result = natural(zoneA, zoneB);
        }
        if (result == 0) result = natural(nameA, nameB);
        if (result == 0) result = Long.compare(idA, idB);
        return result;
    }

    /** Case-insensitive comparison that orders digit runs by numeric value. */
    public static int natural(String a, String b) {
        // Runs of ASCII digits are compared by length once leading zeros are stripped, then as
        // text. For example, "PC9" and "PC10" compare runs "9" and "10", and the shorter run puts
        // PC9 first.
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = Character.toLowerCase(a.charAt(i));
            char cb = Character.toLowerCase(b.charAt(j));
            if (ca >= '0' && ca <= '9' && cb >= '0' && cb <= '9') {
                int astart = i, bstart = j;
                while (i < a.length() && a.charAt(i) >= '0' && a.charAt(i) <= '9') i++;
                while (j < b.length() && b.charAt(j) >= '0' && b.charAt(j) <= '9') j++;
                while (astart < i - 1 && a.charAt(astart) == '0') astart++;
                while (bstart < j - 1 && b.charAt(bstart) == '0') bstart++;
                int result = Integer.compare(i - astart, j - bstart);
                if (result != 0) return result;
                result = a.substring(astart, i).compareTo(b.substring(bstart, j));
                if (result != 0) return result;
            } else {
                if (ca != cb) return Character.compare(ca, cb);
                i++;
                j++;
            }
        }
        // When one string is used up, the one with less left sorts first, so "PC" comes before
        // "PC1".
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static int rank(int status, boolean occupied, boolean excluded) {
        // Occupied PCs rank last at 4, status 0 ranks 3, and a status 1 PC that is not excluded
        // ranks first at 0; everything else ranks 1.
        if (occupied) return 4;
        if (status == 0) return 3;
        if (status == 1 && !excluded) return 0;
        return 1;
    }
}
