/*
 * Activity shadow whose getParent prefers the parent that ShadowActivity holds and otherwise reads
 * the framework's mParent field from the real object by reflection. Activities given a parent by
 * real framework code therefore report that parent.
 */
package es.valnerix.mapajovenes.host;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** ShadowActivity.getParent() returns its own field; read the real Activity.mParent instead. */
@Implements(Activity.class)
public class PassThroughActivityParent extends ShadowActivity {
  @RealObject private Activity real;

  @Implementation
  @Override
  protected Activity getParent() {
    Activity shadowParent = super.getParent();
    return shadowParent != null ? shadowParent : (Activity) ReflectionHelpers.getField(real, "mParent");
  }
}
