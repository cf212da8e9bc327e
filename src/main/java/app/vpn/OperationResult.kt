package app.vpn

/**
 * Outcome of an operation: [SuccessResult] with data or [ErrorResult] with the exception.
 */
sealed class OperationResult
