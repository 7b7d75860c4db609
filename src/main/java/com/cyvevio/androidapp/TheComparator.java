/*
 * Orders String arrays by the element at a settable index, 0 by default; for example, with index
 * 1, {"a","b"} sorts before {"a","c"}.
 */
package com.cyvevio.androidapp;

import java.util.Comparator;

//IDを配列の何番目として比較をさせるか
 class TheComparator implements Comparator {
        private int index = 0;
        public void setIndex(int idx)
        {
            index = idx;
        }
        public int compare(Object arg1, Object arg2)
        {
            String[] str1 = (String[]) arg1;
            String[] str2 = (String[]) arg2;
            return str1[index].compareTo(str2[index]);
        }
}
