// Stand-in for the Dropbox client's upload error, a type the fragments x.java and z.java name.
package com.dropbox.core.e.f;

public class y {
}
