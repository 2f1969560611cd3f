/*
 * Holds two strings, two ints and a list of strings, all fixed at construction by a
 * package-private constructor and read back through accessors. Parcel writing is handed to a
 * static method of the CREATOR's class.
 */
package com.google.android.gms.common.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class ClientSettings$ParcelableClientSettings implements SafeParcelable
{
    public static final a CREATOR = new a();
    private final String e;
    private final int d;
    private final String b;
    private final List<String> c = new ArrayList<>();
    private final int a_3;

    ClientSettings$ParcelableClientSettings(int a_3, String b, List<String> list, int d, String e) {
        this.a_3 = a_3;
        this.b = b;
        // Copies the elements, so later changes to the caller's list do not show here. A null list
        // throws at this point.
        this.c.addAll(list);
        this.d = d;
        this.e = e;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final String c() {
        return this.e;
    }

    public final int b() {
        return this.d;
    }

    public final String a() {
        return this.b;
    }

    public final List<String> d() {
        // Each call returns a new copy, so callers cannot change the stored list.
        return new ArrayList<>(this.c);
    }

    public final int e() {
        return this.a_3;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        a.a(this, dest);
    }
}
