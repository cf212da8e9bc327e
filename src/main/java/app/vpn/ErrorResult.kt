/*
 * The failure case of OperationResult, carrying the exception and printing it as Error(...).
 */
package app.vpn

data class ErrorResult(val exception: Exception) : OperationResult() {
    override fun toString(): String = "Error(exception=$exception)"
}
