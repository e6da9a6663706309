// Stand-in for the measurement service that com.google.android.gms.measurement.a.a forwards to:
// that service is not rebuilt here. It measures nothing, records nothing and sends nothing.
package b.a.b.a.d.e;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.a.a;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ic {

    public static ic a(Context context) {
        return new ic();
    }

    public static ic a(Context context, String s, String s1, String s2, Bundle bundle) {
        return new ic();
    }

    public a a() {
        return new a(this);
    }

    public Bundle a(Bundle bundle, boolean z) {
        return null;
    }

    public List<Bundle> a(String s, String s1) {
        return Collections.emptyList();
    }

    public Map<String, Object> a(String s, String s1, boolean z) {
        return Collections.emptyMap();
    }

    public void a(Activity activity, String s, String s1) {
    }

    public void a(String s) {
    }

    public void b(String s) {
    }

    public void a(String s, String s1, Bundle bundle) {
    }

    public void b(String s, String s1, Bundle bundle) {
    }

    public void a(String s, String s1, Object o) {
    }

    public void a(Bundle bundle) {
    }

    public int c(String s) {
        return 0;
    }

    public String b() {
        return null;
    }

    public String c() {
        return null;
    }

    public long d() {
        return 0;
    }

    public String e() {
        return null;
    }

    public String f() {
        return null;
    }

    public String g() {
        return null;
    }
}
