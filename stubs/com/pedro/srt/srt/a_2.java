// Stand-in for an obfuscated library type: a one-argument function object.
package com.pedro.srt.srt;

import j2.l_2;

public interface a_2 extends l_2<Object, Object> {
}
