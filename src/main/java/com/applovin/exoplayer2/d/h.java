/*
 * Declares a provider interface whose built-in instance b reports 1 from a(v) when the given
 * format's o is non-null and 0 otherwise, and in that same null case returns null from b(...),
 * else a new l. c aliases b, and the defaults return the no-op handle a.b or do nothing.
 */
package com.applovin.exoplayer2.d;

import android.os.Looper;

import com.applovin.exoplayer2.v;

public interface h {
    public static final h b = new h() {
        @Override public int a(v format) {
            return format.o != null ? 1 : 0;
        }

        @Override public f b(Looper looper, g.a eventDispatcher, v format) {
            if (format.o == null) {
                return null;
            }
            return new l(new f.a(new t(1), 6001));
        }
    };
    @Deprecated
    public static final h c = h.b;

    default a a(Looper looper, g.a eventDispatcher, v format) {
        return a.b;
    }

    int a(v format);

    default void a() {
    }

    f b(Looper looper, g.a eventDispatcher, v format);

    default void b() {
    }

    interface a {
        static final a b = () -> {
        };

        void release();
    }
}
