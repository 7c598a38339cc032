package app.crypto

/**
 * The crypto helper that the dashboard container (ServiceContainer2) hands to ServerRepository
 * next to the server address. ServerRepository keeps it but calls none of its members, so it has
 * none.
 */
class ServerCrypto
