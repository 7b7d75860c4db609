/*
 * Orders BrandsORG by name_en with case-sensitive String.compareTo, so "Zeta" sorts before
 * "alpha".
 */
package com.cyvevio.androidapp;

import java.util.Comparator;

class BrandComparator  implements Comparator<BrandsORG>{
		@Override
		public int compare(BrandsORG b1, BrandsORG b2) {
			return b1.name_en.compareTo(b2.name_en);
		}
}
