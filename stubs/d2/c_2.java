// Stand-in for an obfuscated library type: a suspend-function body that also carries a context.
package d2;

import app.context.Continuation;
import app.context.CoroutineContext;

public abstract class c_2 extends g_2 {
    public final CoroutineContext context;

    public c_2(Continuation<Object> completion, CoroutineContext context) {
        super(completion);
        this.context = context;
    }
}
