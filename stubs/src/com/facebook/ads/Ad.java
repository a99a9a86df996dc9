// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

/** An ad. */
public interface Ad {
}
