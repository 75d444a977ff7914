/*
 * Checks whether strings hold numbers or use only certain characters, for form input checks. The
 * numeric tests parse the string with the boxed constructors and return false when
 * NumberFormatException is thrown. The character tests scan the string against a pattern string of
 * allowed or forbidden characters. isValidString builds its allowed set from letters, digits and
 * any extra characters, then hands the check to isDefinitePatternString; the class keeps no state.
 */
package wfc.facility.eform4.eform;

/**
 * <p>类型判断。</p>
 */
public class DataType {

    /**
     * <p>判断字符串是否为双精度类型数值。</p>
     * 
     * @param strDouble 待判断的字符串
     * @return strDouble的值为双精度类型数值，返回真；否则返回假
     */
    public static boolean isDouble(String strDouble) {
        try {
            // Double parsing accepts forms such as "1e3", "NaN" or " 2.5 " with surrounding
            // spaces, so each of these returns true.
            Double dValue = new Double(strDouble);

            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * <p>判断字符串是否为整数类型数值。</p>
     * 
     * @param strInteger 待判断的字符串
     * @return strInteger的值为整数类型数值，返回真；否则返回假
     */
    public static boolean isInteger(String strInteger) {
        // Integer parsing rejects decimal points, exponents and values outside the int range, so
        // "2.0", "1e3" and "2147483648" all end in the catch and return false.
        try {
            /** 以整数和双精度的方式得到临时结果，查看是否出错 */
            Integer iValue = new Integer(strInteger);
            Double dValue = new Double(strInteger);

            /** 根据临时结果判断 */
            if (iValue.doubleValue() == dValue.doubleValue()) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * <p>判断字符串是否为长整数类型数值。</p>
     * 
     * @param strLong 待判断的字符串
     * @return strLong的值为长整数类型数值，返回真；否则返回假
     */
    public static boolean isLong(String strLong) {
        // Same steps as isInteger but with the long range, so "2147483648" passes here while it
        // fails isInteger.
        try {
            /** 以长整数和双精度的方式得到临时结果，查看是否出错 */
            Long lValue = new Long(strLong);
            Double dValue = new Double(strLong);
            /** 根据临时结果判断 */
            if (lValue.doubleValue() == dValue.doubleValue()) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * <p>判断字符串是否为正数类型数值。</p>
     * 
     * @param strNumber 待判断的字符串
     * @param isContainZero 是否包括为零的情况
     * @return strNumber的值为正数类型数值，返回真；否则返回假
     */
    public static boolean isPositiveNumber(String strNumber,
            boolean isContainZero) {
        try {
            Double dValue = new Double(strNumber);

            // NaN parses but fails both comparisons, so "NaN" returns false; "0" and "-0" return
            // true only when isContainZero is set.
            if (isContainZero) {
                if (dValue >= 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (dValue > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * <p>判断字符串是否只由strPattern中的字符组成。</p>
     * 
     * @param str 待测字符串
     * @param strPattern 模式字符串
     * @return 若其满足要求，返回true，否则返回false
     */
    public static boolean isDefinitePatternString(String str, String strPattern) {
        // A null string or a null pattern counts as a match, and an empty str passes because the
        // loop never runs; e.g. "ab1" with pattern "abc" stops at '1' and returns false.
        if (str == null || strPattern == null) {
            return true;
        }

        for (int i = 0; i < str.length(); i++) {
            if (strPattern.indexOf(str.charAt(i)) < 0) {
                return false;
            }
        }

        return true;
    }
    /**
     * <p>判断字符串是否不含strPattern中的字符。</p>
     * 
     * @param str 待测字符串
     * @param strPattern 模式字符串
     * @return 若其满足要求，返回true，否则返回false
     */
    public static boolean isWithoutDefinitePatternString(String str, String strPattern) {
        if (str == null || strPattern == null) {
            return true;
        }

        // Scans the pattern rather than str, so an empty pattern always yields true; "a-b" with
        // pattern "-_" returns false at '-'.
        for (int i = 0; i < strPattern.length(); i++) {
            if (str.indexOf(strPattern.charAt(i))>=0) {
                return false;
            }
        }

        return true;
    }
    

    /**
     * <p>判断字符串是否为有效的字符串。</p>
     * 
     * @param str 待判断的字符串
     * @param strOtherValidate 除数字、字母之外的其他接受字符
     * @return str符合要求，返回真；否则返回假
     */
    public static boolean isValidString(String str, String strOtherValidate) {
        /**
         * <br>
         * 定义可以接受的字符串 <br>
         * 其中包括 所有大、小写英文字母和数字
         */
        String strValidate = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // String concatenation turns a null extra set into the text "null", whose letters are
        // already allowed, so the check stays letters and digits only.
        strValidate += strOtherValidate;

        return isDefinitePatternString(str, strValidate);
    }

    /**
     * <p>判断字符串是否为有效的字符串。<br>
     * <br>
     * 若其中只包含数字、字母则认为为有效字符串<br>
     * <br>
     * </p>
     * 
     * @param str 待判断的字符串
     * @return str符合要求，返回真；否则返回假
     */
    public static boolean isValidString(String str) {
        return isValidString(str, "");
    }
}
