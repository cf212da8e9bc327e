/*
 * The success case of OperationResult, holding nullable data and printing it as Success(...).
 */
package app.vpn

data class SuccessResult(val data: Any?) : OperationResult() {
    override fun toString(): String = "Success(data=$data)"
}
