package jobs

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * With a transform and cache: answers the cached value for data, computing transform(data) only
 * once. With a Context and Intent: binds the service and answers whether binding started.
 */
class BackgroundJob private constructor(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) : suspend (CoroutineScope) -> Any? {

    constructor(
        data: Any?,
        label: Continuation<*>?,
        transform: (Any?) -> Any?,
        cache: HashMap<*, *>,
    ) : this(data, transform, cache)

    constructor(
        context: Context,
        intent: Intent,
        connection: ServiceConnection,
        label: Continuation<*>?,
    ) : this(context, intent, connection)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        if (first is Context) {
            return first.bindService(second as Intent, third as ServiceConnection, Context.BIND_AUTO_CREATE)
        }
        val transform = second as (Any?) -> Any?
        val cache = third as HashMap<Any?, Any?>
        return synchronized(cache) { cache.getOrPut(first) { transform(first) } }
    }
}
