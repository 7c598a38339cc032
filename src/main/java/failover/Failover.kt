/*
 * Resolves _pwproxy._tcp SRV records for a domain with dnsjava, orders them by priority and
 * weight, and chooses a pool server. resolveSrv feeds the sorted list into
 * resolveSrvAndGetConnectedSocket, which opens TLS sockets to every target at once on dedicated
 * threads, keeps the first record in sorted order that connected and closes the other sockets.
 * loginResolveSrvRecords and resolveSrvRecords then write the chosen target and port, or a
 * fallback, into the Profile and save it; getPrimarySrv only reports the first sorted record
 * without connecting. All DNS and socket work blocks the calling thread, and only listener
 * callbacks go through the Handler.
 */
package failover

import android.os.Handler
import org.xbill.DNS.DClass
import org.xbill.DNS.Lookup
import org.xbill.DNS.Name
import org.xbill.DNS.SRVRecord
import org.xbill.DNS.Type
import com.zenvavan.glocomgo.pw.PwService
import com.zenvavan.glocomgo.pw.PwTrustManager
import com.zenvavan.glocomgo.pw.model.Profile
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.util.Logger

class Failover {

    companion object {
        private const val POOL_SERVICE = "_pwproxy"
        private const val PROTOCOL = "_tcp"
        /**
         * Connect timeout in milliseconds (6000) passed to each test socket's connect call.
         */
        private const val SOCKET_TIMEOUT = 1000 * 6
        private const val TAG = "Failover"
    }

    /**
     * Receives the outcome of loginResolveSrvRecords on the handler's thread; onSuccess hands over
     * a socket that is already connected, and nothing in this class closes it afterwards.
     */
    interface LoginSrvListener {
        fun onSuccess(srvRecord: SRVRecord?, socket: SSLSocket)

        fun onFailure()
    }

    /**
     * Receives the outcome of getPrimarySrv on the handler's thread; the record it gets has not
     * been tested with a connection.
     */
    interface PasswordResetSrvListener {
        fun onSuccess(srvRecord: SRVRecord)

        fun onFailure()
    }

    /**
     * Reports only the first record after sorting (lowest priority, then highest weight) and opens
     * no connection; the lookup runs on the calling thread.
     */
    fun getPrimarySrv(
        mainThreadHandler: Handler,
        domainName: String,
        passwordResetResolveSRVRecordsListener: PasswordResetSrvListener
    ) {
        Logger.log(TAG, "GetPrimarySrv with domainName: $domainName")

        val records: List<SRVRecord> =
            resolveSrv(POOL_SERVICE, PROTOCOL, domainName)

        Logger.log(TAG, "GetPrimarySrv resolveSrv returned $records")

        // An empty list covers both an unsuccessful lookup and a lookup error, because resolveSrv
        // swallows exceptions.
        if (records.isNotEmpty()) {
            val srvRecord = records.first()

            Logger.log(TAG, "GetPrimarySrv primary srv $srvRecord")

            mainThreadHandler.post { passwordResetResolveSRVRecordsListener.onSuccess(srvRecord) }
        } else {
            mainThreadHandler.post { passwordResetResolveSRVRecordsListener.onFailure() }
        }
    }

    /**
     * Finds a reachable pool server, stores its target and port in the profile and hands the live
     * socket to the listener. When no record connects, the profile is still saved, pointing at the
     * bare domain on port 10009, before onFailure is posted.
     */
    fun loginResolveSrvRecords(
        mainThreadHandler: Handler,
        domainName: String,
        profile: Profile,
        loginResolveSRVRecordsListener: LoginSrvListener
    ) {
        Logger.log(TAG, "LoginResolveSRVRecords with domainName: $domainName")

        val srvRecordConnectedSocketPair: Pair<SRVRecord, SSLSocket>? =
            resolveSrvAndGetConnectedSocket(domainName)

        Logger.log(
            TAG,
            "LoginResolveSRVRecords resolveSrvAndGetConnectedSocket returned $srvRecordConnectedSocketPair"
        )

        if (srvRecordConnectedSocketPair != null) {
            // toString(true) drops the trailing root dot, so a target of pw1.example.com. is
            // stored as pw1.example.com.
            profile.serverAddress = srvRecordConnectedSocketPair.first.target.toString(true)
            profile.pwApiPort = srvRecordConnectedSocketPair.first.port
            profile.lastSrvDomainName = domainName
            profile.save()

            Logger.log(
                TAG,
                "LoginResolveSRVRecords Profile updated with values (" +
                        "serverAddress: ${profile.serverAddress}" +
                        "pwApiPort: ${profile.pwApiPort}" +
                        "lastSrvLookupDomainName ${profile.lastSrvDomainName})"
            )

            mainThreadHandler.post {
                loginResolveSRVRecordsListener.onSuccess(
                    srvRecordConnectedSocketPair.first,
                    srvRecordConnectedSocketPair.second
                )
            }
        } else {
            profile.serverAddress = domainName
            profile.pwApiPort = 10009
            profile.lastSrvDomainName = domainName
            profile.save()

            Logger.log(
                TAG,
                "LoginResolveSRVRecords Profile updated with values (" +
                        "serverAddress: ${profile.serverAddress}" +
                        "pwApiPort: ${profile.pwApiPort}" +
                        "lastSrvLookupDomainName ${profile.lastSrvDomainName})"
            )

            mainThreadHandler.post { loginResolveSRVRecordsListener.onFailure() }
        }
    }

    /**
     * Same search as loginResolveSrvRecords, but the result is returned rather than posted. On
     * success the profile is updated and the socket comes back open; on failure the profile is
     * left unchanged and the returned record is built from its saved address and port, paired with
     * a null socket.
     */
    fun resolveSrvRecords(
        domainName: String,
        profile: Profile,
        service: PwService?
    ): Pair<SRVRecord, SSLSocket?> {
        Logger.log(TAG, "ResolveSRVRecords with domainName: $domainName")

        val srvRecordConnectedSocketPair: Pair<SRVRecord, SSLSocket>? =
            resolveSrvAndGetConnectedSocket(domainName)

        Logger.log(
            TAG,
            "ResolveSRVRecords resolveSrvAndGetConnectedSocket returned $srvRecordConnectedSocketPair"
        )

        if (srvRecordConnectedSocketPair != null) {
            val previousServerAddress = profile.serverAddress
            profile.serverAddress = srvRecordConnectedSocketPair.first.target.toString(true)
            profile.pwApiPort = srvRecordConnectedSocketPair.first.port
            profile.lastSrvDomainName = domainName
            profile.save()

            // previousServerAddress was read before the profile was overwritten, so reAddAccount
            // runs only when the chosen target differs from the saved one, e.g. pw1.example.com to
            // pw2.example.com; a null service skips it.
            if (service != null && previousServerAddress != srvRecordConnectedSocketPair.first.target.toString(true)) {
                //server address changed, re-adding account
                Logger.log(TAG, "ResolveSRVRecords server address changed re-adding account")
                service.reAddAccount()
            }

            Logger.log(
                TAG,
                "ResolveSRVRecords Profile updated with values (" +
                        "serverAddress: ${profile.serverAddress}" +
                        "pwApiPort: ${profile.pwApiPort}" +
                        "lastSrvLookupDomainName ${profile.lastSrvDomainName})"
            )

            return srvRecordConnectedSocketPair
        } else {
            // The returned record has the root name, class IN, and TTL, priority and weight all 0;
            // Name.fromString with Name.root turns a relative saved address into an absolute name.
            val srvRecordSocketPair = Pair(
                SRVRecord(Name.root, DClass.IN, 0, 0, 0, profile.pwApiPort, Name.fromString(profile.serverAddress, Name.root)), null
            )

            Logger.log(
                TAG,
                "ResolveSRVRecords resolving was not successful going to return last known record where connection to it was successful $srvRecordSocketPair"
            )

            return srvRecordSocketPair
        }
    }

    /**
     * Queries service.protocol.domainName for SRV records, e.g. _pwproxy._tcp.example.com, and
     * returns them filtered and sorted; an unsuccessful lookup result, a null answer or an
     * exception all yield an empty list.
     */
    fun resolveSrv(
        service: String,
        protocol: String,
        domainName: String
    ): List<SRVRecord> {
        Logger.log(
            TAG,
            "ResolveSrv with service $service, protocol $protocol, domainName $domainName"
        )

        try {
            val lookup = Lookup(service + "." + protocol + "." + domainName, Type.SRV)
            val answer = lookup.run()

            Logger.log(TAG, "ResolveSrv resolver api resolved ${answer?.toList()}")

            return if (lookup.result == Lookup.SUCCESSFUL && answer != null) {
                // Answers that are not SRV records are dropped, and toSet removes records that
                // compare equal before sorting.
                sortSrvRecords(answer.filterIsInstance<SRVRecord>().toSet())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            // The error is only printed; control falls through to the empty list below.
            e.printStackTrace()
        }

        return emptyList()
    }

    /**
     * Whether the domain publishes SIP over TLS (_sips._tcp) SRV records.
     */
    fun hasSecureSrvRecord(domainName: String): Boolean = resolveSrv("_sips", PROTOCOL, domainName).isNotEmpty()

    /**
     * Whether the domain publishes SIP (_sip._tcp) SRV records.
     */
    fun hasSrvRecord(domainName: String): Boolean = resolveSrv("_sip", PROTOCOL, domainName).isNotEmpty()

    /**
     * Orders records by priority ascending, with ties broken by weight descending. This relies on
     * MutableList.sortWith being stable: the weight sort runs first and the priority sort keeps
     * that order inside equal priorities. Example: (p10,w5), (p10,w50), (p5,w1) sort by weight to
     * (p10,w50), (p10,w5), (p5,w1), then by priority to (p5,w1), (p10,w50), (p10,w5).
     */
    private fun sortSrvRecords(srvResults: Set<SRVRecord>): List<SRVRecord> {
        Logger.log(TAG, "SortSrvResults unsorted result $srvResults")

        val filteredResult = filterSrvRecords(srvResults)

        if (filteredResult.size > 1) {
            filteredResult.sortWith(WeightComparator())
        }
        if (filteredResult.size > 1) {
            filteredResult.sortWith(PriorityComparator())
        }

        Logger.log(TAG, "SortSrvResults sorted result $filteredResult")

        return filteredResult
    }

    /**
     * Copies each record into a new mutable list, which sortSrvRecords then sorts in place; a
     * record on port 10005 is replaced by an otherwise identical record on port 10009.
     */
    private fun filterSrvRecords(srvResults: Set<SRVRecord>): MutableList<SRVRecord> {
        Logger.log(TAG, "FilterSrvResults unfiltered records $srvResults")

        val updatedRecordList: ArrayList<SRVRecord> = arrayListOf()
        srvResults.forEach { record ->
            //if old port 10005 set 10009
            updatedRecordList.add(
                if (record.port == 10005) {
                    SRVRecord(
                        record.name,
                        record.dClass,
                        record.ttl,
                        record.priority,
                        record.weight,
                        10009,
                        record.target
                    )
                } else {
                    record
                }
            )
        }

        Logger.log(TAG, "FilterSrvResults filtered records $updatedRecordList")

        return updatedRecordList
    }

    /**
     * Opens a TLS socket to the host and port and returns it, or returns null on any exception.
     */
    private fun testConnection(domainName: String, port: Int): SSLSocket? {
        var sslSocket: SSLSocket? = null
        try {
            Logger.log(
                TAG,
                "TestConnection with domainName: $domainName, port: $port"
            )

            val sslContext: SSLContext = SSLContext.getInstance("TLS")
            // Server certificate checks for this context come from PwTrustManager instead of the
            // platform default.
            sslContext.init(null, arrayOf<TrustManager>(PwTrustManager()), null)
            val sslParams: SSLParameters = sslContext.defaultSSLParameters
            val protocols: Array<String> = sslParams.protocols
            val protocolList = protocols.toList().toMutableList()
            // Only protocols the platform already enables by default are offered, minus SSLv3.
            protocolList.remove("SSLv3")
            sslParams.protocols = protocolList.toTypedArray()
            val ciphers: Array<String> = sslParams.cipherSuites
            val cipherList = ciphers.toList().toMutableList()
            val ciphersToRetain = listOf(
                "TLS_AES_128_GCM_SHA256",
                "TLS_AES_256_GCM_SHA384",
                "TLS_CHACHA20_POLY1305_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
                "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
                "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA"
            )
            // retainAll keeps the intersection of the default suites with the list above, so a
            // listed suite the platform does not enable is simply absent, and suites outside the
            // list are dropped.
            cipherList.retainAll(ciphersToRetain)
            sslParams.cipherSuites = cipherList.toTypedArray()
            // HTTPS endpoint identification makes the handshake check the server certificate
            // against the host name passed to connect.
            sslParams.endpointIdentificationAlgorithm = "HTTPS"

            // The socket is created unconnected so that the parameters and a connect timeout can
            // be applied before connecting.
            val connectingSocket = sslContext.socketFactory.createSocket() as SSLSocket
            connectingSocket.sslParameters = sslParams

            // connect only opens the TCP connection within the timeout; the TLS handshake, and
            // with it the certificate and host name checks, runs later on startHandshake or on the
            // first read or write by whoever uses the socket.
            connectingSocket.connect(
                InetSocketAddress(domainName, port),
                SOCKET_TIMEOUT
            )
            // Assigned only after connect returns, so any failure leaves the result null.
            sslSocket = connectingSocket
        } catch (e: Exception) {
            Logger.log(TAG, "TestConnection exception happend")
            e.printStackTrace()
        }

        return sslSocket
    }

    /**
     * Puts higher weight first, since the arguments are compared in swapped order.
     */
    private class WeightComparator : Comparator<SRVRecord> {
        override fun compare(o1: SRVRecord, o2: SRVRecord): Int {
            val weightComparison = compareValues(o2.weight, o1.weight)
            return weightComparison
        }
    }

    /**
     * Puts the lower priority value first.
     */
    private class PriorityComparator : Comparator<SRVRecord> {
        override fun compare(o1: SRVRecord, o2: SRVRecord): Int {
            val priorityCompare = compareValues(o1.priority, o2.priority)

            return priorityCompare
        }
    }

    /**
     * Returns the first record in sorted order whose socket connected, after closing every other
     * connected socket, or null when the domain is blank, nothing resolves or nothing connects.
     * runBlocking holds the caller's thread until every launched child has finished, including
     * jobs that were cancelled while blocked in connect.
     */
    private fun resolveSrvAndGetConnectedSocket(domainName: String): Pair<SRVRecord, SSLSocket>? =
        runBlocking {
            Logger.log(TAG, "ResolveSrvAndGetConnectedSocket with domainName: $domainName")

            if (domainName.isBlank()) {
                return@runBlocking null
            }

            val dnsRecords: List<SRVRecord> = resolveSrv(POOL_SERVICE, PROTOCOL, domainName)

            Logger.log(
                TAG,
                "ResolveSrvAndGetConnectedSocket resolveSrv returned $dnsRecords"
            )

            if (dnsRecords.isEmpty()) {
                return@runBlocking null
            }

            val jobList = arrayListOf<Job>()
            // Each job gets a thread of its own; all of them are closed once the sockets are sorted out.
            val threadContexts = arrayListOf<ExecutorCoroutineDispatcher>()
            // Written concurrently from the test threads; a record has an entry only if its socket
            // connected.
            val connectedSocketsMap = ConcurrentHashMap<SRVRecord, SSLSocket>()

            // The first sorted record is tested on its own job, which is the only one joined
            // before deciding whether the others matter.
            val primaryRecordSocketConnectionTestJob =
                launch(newSingleThreadContext("test-${dnsRecords[0].target}-primary").also { threadContexts.add(it) }) {
                    Logger.log(
                        TAG,
                        "ResolveSrvAndGetConnectedSocket primaryRecordSocketConnectionTestJob launched. Testing connection to ${dnsRecords[0]} at thread ${Thread.currentThread()}"
                    )

                    val sslSocket = testConnection(
                        dnsRecords[0].target.toString(true),
                        dnsRecords[0].port
                    )

                    Logger.log(
                        TAG,
                        "ResolveSrvAndGetConnectedSocket primaryRecordSocketConnectionTestJob testConnection returned $sslSocket"
                    )

                    if (sslSocket != null) {
                        connectedSocketsMap[dnsRecords[0]] = sslSocket
                    }
                }

            // The remaining records are tested at the same time as the first, not after it fails.
            // index counts from 0 within the sublist, so dnsRecords[1] runs on a thread named
            // test-<target>-0.
            for ((index, record) in dnsRecords.subList(1, dnsRecords.size).withIndex()) {
                jobList.add(
                    launch(newSingleThreadContext("test-${record.target}-$index").also { threadContexts.add(it) }) {
                        Logger.log(
                            TAG,
                            "ResolveSrvAndGetConnectedSocket dnsRecordSocketConnectionTestJob launched. Testing connection to $record at thread ${Thread.currentThread()}"
                        )

                        var sslSocket: SSLSocket? = null
                        try {
                            // Cancellation is cooperative and cannot interrupt the blocking
                            // connect inside testConnection; it can only surface as a
                            // CancellationException at a suspension point, and in that case the
                            // catch closes any socket this job had opened.
                            withContext(context = this.coroutineContext) {
                                sslSocket = testConnection(
                                    record.target.toString(true),
                                    record.port
                                )

                                Logger.log(
                                    TAG,
                                    "ResolveSrvAndGetConnectedSocket dnsRecordSocketConnectionTestJob testConnection returned $sslSocket"
                                )

                                if (sslSocket != null) {
                                    connectedSocketsMap[record] = sslSocket!!
                                }
                            }
                        } catch (e: CancellationException) {
                            Logger.log(
                                TAG,
                                "ResolveSrvAndGetConnectedSocket dnsRecordSocketConnectionTestJobCancellation exception for job test-${record.target}-$index"
                            )

                            sslSocket?.close()
                        }
                    }
                )
            }

            Logger.log(
                TAG,
                "ResolveSrvAndGetConnectedSocket joining primaryRecordSocketConnectionTestJob"
            )

            // Waits for the first record only; the other tests keep running meanwhile.
            primaryRecordSocketConnectionTestJob.join()

            if (connectedSocketsMap[dnsRecords[0]] != null) {
                //this means primary connected sockets connected canceling other jobs
                Logger.log(
                    TAG,
                    "ResolveSrvAndGetConnectedSocket socket from primaryRecord connected, canceling other jobs"
                )

                jobList.forEach { job ->
                    Logger.log(
                        TAG,
                        "ResolveSrvAndGetConnectedSocket cancelling job $job"
                    )

                    // cancel only marks the job as cancelled; it neither waits for the job nor
                    // stops a connect that is already in progress.
                    job.cancel(CancellationException("Socket from primary record connected"))
                }
            } else {
                //primary record connection wasn't successful join other jobs
                Logger.log(
                    TAG,
                    "ResolveSrvAndGetConnectedSocket socket from primaryRecord not connected, joining other socket connection test jobs"
                )

                //join other jobs
                jobList.joinAll()
            }

            Logger.log(TAG, "ResolveSrvAndGetConnectedSocket available connected sockets $connectedSocketsMap")

            var selectedConnectedSocketRecordPair: Pair<SRVRecord, SSLSocket>? = null

            //any sockets that are not selected need to be closed
            val connectedSocketsThatNeedToBeClosed = arrayListOf<SSLSocket>()
            // Walking in sorted order makes the first connected record win and queues every later
            // connected one for closing. Example: for [A, B, C] where A fails and B and C connect,
            // B is returned and C's socket is closed.
            for (i in 0 until dnsRecords.size) {
                val socket = connectedSocketsMap[dnsRecords[i]]

                if (socket != null && selectedConnectedSocketRecordPair == null) {
                    selectedConnectedSocketRecordPair = Pair(dnsRecords[i], socket)
                    continue
                }
                if (socket != null) {
                    connectedSocketsThatNeedToBeClosed.add(socket)
                }
            }

            Logger.log(
                TAG,
                "ResolveSrvAndGetConnectedSocket best connected socket ${selectedConnectedSocketRecordPair?.second}"
            )

            Logger.log(
                TAG,
                "ResolveSrvAndGetConnectedSocket connected sockets that need to be closed $connectedSocketsThatNeedToBeClosed"
            )

            val closeConnectedSocketsJobList = arrayListOf<Job>()

            // Each close runs on its own thread, and joinAll below waits for all of them before
            // the dispatchers are shut down.
            for ((index, socket) in connectedSocketsThatNeedToBeClosed.withIndex()) {
                closeConnectedSocketsJobList.add(
                    launch(newSingleThreadContext("closing-${socket.localAddress}-$index").also { threadContexts.add(it) }) {
                        Logger.log(
                            TAG,
                            "ResolveSrvAndGetConnectedSocket closing socket $socket at thread ${Thread.currentThread()}"
                        )

                        if (!socket.isClosed) {
                            socket.close()
                        }
                    }
                )
            }

            Logger.log(
                TAG,
                "ResolveSrvAndGetConnectedSocket joining close connected sockets jobs"
            )

            closeConnectedSocketsJobList.joinAll()

            Logger.log(
                TAG,
                "ResolveSrvAndGetConnectedSocket connected sockets list after closing sockets $connectedSocketsThatNeedToBeClosed"
            )
            threadContexts.forEach { it.close() }

            // The selected socket is still open; whoever receives this pair takes it over.
            selectedConnectedSocketRecordPair
        }
}
