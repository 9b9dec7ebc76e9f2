// Stand-in for Google Play services: an API a GoogleApiClient connects to, with options of type O.
package com.google.android.gms.common.api;

public final class Api<O> {
}
