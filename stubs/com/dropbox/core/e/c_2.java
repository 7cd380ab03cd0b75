// Stand-in for the Dropbox client's raw client type, which the first commit's fragments e/{g,h,i}/a_2.java
// keep.
package com.dropbox.core.e;

public class c_2 {
}
