package app.request

/**
 * Base of the request models sent to the server as JSON.
 */
abstract class BaseRequest
