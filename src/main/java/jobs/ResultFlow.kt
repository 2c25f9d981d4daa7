/*
 * Passes each non-null value of the wrapped flow on, in order, and drops every null.
 */
package jobs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The flow without its nulls. */
class ResultFlow(private val flow: Flow<*>, switchId: Int) : Flow<Any> {

    override suspend fun collect(collector: FlowCollector<Any>) {
        flow.collect { if (it != null) collector.emit(it) }
    }
}
