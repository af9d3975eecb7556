/*
 * Makes the flat string lists that the engine receives, such as "a|b|c".
 */
package com.velsavio.inapppurchases;

import java.util.List;

public class FlatListsHelper
{
    public static String join(List<String> list, String separator)
    {
        return String.join(separator, list);
    }
}
