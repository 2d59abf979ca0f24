package es.valnerix.mapajovenes.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabHost.ShadowTabSpec: the real TabSpec code runs. */
@Implements(TabHost.TabSpec.class)
public class PassThroughTabSpec {}
