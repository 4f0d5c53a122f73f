/*
 * Callbacks for the no-network alert's cancel and retry buttons.
 */
package lib.codemind.com.chiragaccounting.interfaces

interface NoNetworkAvailableListener {
    fun onCancel()
    fun onRetry()
}
