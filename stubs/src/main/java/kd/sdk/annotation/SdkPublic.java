// Stand-in for the host SDK's marker of public API types: an annotation with no elements.
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkPublic {
}
