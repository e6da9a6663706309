/*
 * Holds one ic instance and forwards every call to it, returning its results unchanged. The two
 * static factories get an instance from ic.a(...), passing either a Context alone or a Context
 * with three strings and a Bundle, and then call a() on the result. The class keeps no state
 * besides the wrapped ic.
 */
package com.google.android.gms.measurement.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import b.a.b.a.d.e.ic;

import java.util.List;
import java.util.Map;

public class a {
  private final ic a;

  public a(ic a) {
    this.a = a;
  }

  
  public static a a(Context context)
  {
    return ic.a(context).a();
  }

  
  public static a a(Context context, String s, String s1, String s2, Bundle bundle)
  {
    return ic.a(context, s, s1, s2, bundle).a();
  }

  
  /**
   * Forwards with false and ignores any result. b(Bundle) makes the same call with true and
   * returns the Bundle it gets back.
   */
  public void a(Bundle bundle)
  {
    a.a(bundle, false);
  }

  
  public List<Bundle> a(String s, String s1)
  {
    return a.a(s, s1);
  }

  
  public Map<String, Object> a(String s, String s1, boolean z)
  {
    return a.a(s, s1, z);
  }

  
  public void a(Activity activity, String s, String s1)
  {
    a.a(activity, s, s1);
  }

  public void a(String s)
  {
    a.a(s);
  }

  
  public void a(String s, String s1, Bundle bundle)
  {
    a.b(s, s1, bundle);
  }

  
  public void a(String s, String s1, Object o)
  {
    a.a(s, s1, o);
  }

  
  public void b(String s)
  {
    a.b(s);
  }

  
  public void b(String s, String s1, Bundle bundle)
  {
    a.a(s, s1, bundle);
  }

  
  public void c(Bundle bundle)
  {
    a.a(bundle);
  }

  public int c(String s)
  {
    return a.c(s);
  }

  
  public String f()
  {
    return a.b();
  }

  
  public String d()
  {
    return a.f();
  }

  
  public String e()
  {
    return a.e();
  }

  
  public String c()
  {
    return a.c();
  }

  
  public long a()
  {
    return a.d();
  }

  
  public Bundle b(Bundle bundle)
  {
    return a.a(bundle, true);
  }

  
  public String b()
  {
    return a.g();
  }
}
