package failover

import android.os.Handler
import cl.w_2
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.util.Logger
import yk.a_2

internal class Failover {

    companion object {
        private const val POOL_SERVICE = "_pwproxy"
        private const val PROTOCOL = "_tcp"
        private const val SOCKET_TIMEOUT = 1000 * 6
        private const val TAG = "Failover"
    }

    interface LoginSrvListener {
        fun onSuccess(srvRecord: w_2?, socket: SSLSocket)

        fun onFailure()
    }

    interface PasswordResetSrvListener {
        fun onSuccess(srvRecord: w_2)

        fun onFailure()
    }

    fun getPrimarySrv(
        mainThreadHandler: Handler,
        domainName: String,
        passwordResetResolveSRVRecordsListener: PasswordResetSrvListener
    ) {
        Logger.log(TAG, "GetPrimarySrv with domainName: $domainName")

        val records: List<w_2> =
            resolveSrv(POOL_SERVICE, PROTOCOL, domainName)

        Logger.log(TAG, "GetPrimarySrv resolveSrv returned $records")

        if (records.isNotEmpty()) {
            val srvRecord = records.first()

            Logger.log(TAG, "GetPrimarySrv primary srv $srvRecord")

            mainThreadHandler.post { passwordResetResolveSRVRecordsListener.onSuccess(srvRecord) }
        } else {
            mainThreadHandler.post { passwordResetResolveSRVRecordsListener.onFailure() }
        }
    }

    fun loginResolveSrvRecords(
        mainThreadHandler: Handler,
        domainName: String,
        profile: Profile,
        loginResolveSRVRecordsListener: LoginSrvListener
    ) {
        Logger.log(TAG, "LoginResolveSRVRecords with domainName: $domainName")

        val srvRecordConnectedSocketPair: Pair<w_2, SSLSocket>? =
            resolveSrvAndGetConnectedSocket(domainName)

        Logger.log(
            TAG,
            "LoginResolveSRVRecords resolveSrvAndGetConnectedSocket returned $srvRecordConnectedSocketPair"
        )

        if (srvRecordConnectedSocketPair != null) {
            profile.serverAddress = srvRecordConnectedSocketPair.first.B.toString()
            profile.pwApiPort = srvRecordConnectedSocketPair.first.A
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

    fun resolveSrvRecords(
        domainName: String,
        profile: Profile,
        service: PwService?
    ): Pair<w_2, SSLSocket?> {
        Logger.log(TAG, "ResolveSRVRecords with domainName: $domainName")

        val srvRecordConnectedSocketPair: Pair<w_2, SSLSocket>? =
            resolveSrvAndGetConnectedSocket(domainName)

        Logger.log(
            TAG,
            "ResolveSRVRecords resolveSrvAndGetConnectedSocket returned $srvRecordConnectedSocketPair"
        )

        if (srvRecordConnectedSocketPair != null) {
            val previousServerAddress = profile.serverAddress
            profile.serverAddress = srvRecordConnectedSocketPair.first.B.toString()
            profile.pwApiPort = srvRecordConnectedSocketPair.first.A
            profile.lastSrvDomainName = domainName
            profile.save()

            if (service != null && previousServerAddress != srvRecordConnectedSocketPair.first.B.toString()) {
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
            val srvRecordSocketPair = Pair(
                w_2(0, 0, profile.pwApiPort, profile.serverAddress), null
            )

            Logger.log(
                TAG,
                "ResolveSRVRecords resolving was not successful going to return last known record where connection to it was successful $srvRecordSocketPair"
            )

            return srvRecordSocketPair
        }
    }

    fun resolveSrv(
        service: String,
        protocol: String,
        domainName: String,
        dnssecResolverApi: a_2 = a_2.e
    ): List<w_2> {
        Logger.log(
            TAG,
            "ResolveSrv with service $service, protocol $protocol, domainName $domainName"
        )

        try {
            val answer =
                dnssecResolverApi.d(service + "." + protocol + "." + domainName)

            Logger.log(TAG, "ResolveSrv resolver api resolved $answer")

            return if (answer.c()) {
                sortSrvRecords(answer.a())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return emptyList()
    }

    private fun sortSrvRecords(srvResults: Set<w_2>): List<w_2> {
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

    private fun filterSrvRecords(srvResults: Set<w_2>): MutableList<w_2> {
        Logger.log(TAG, "FilterSrvResults unfiltered records $srvResults")

        val updatedRecordList: ArrayList<w_2> = arrayListOf()
        srvResults.forEach { record ->
            //if old port 10005 set 10009
            updatedRecordList.add(
                if (record.A == 10005) {
                    w_2(
                        record.y,
                        record.z,
                        10009,
                        record.B
                    )
                } else {
                    record
                }
            )
        }

        Logger.log(TAG, "FilterSrvResults filtered records $updatedRecordList")

        return updatedRecordList
    }

    private fun testConnection(domainName: String, port: Int): SSLSocket? {
        var sslSocket: SSLSocket? = null
        try {
            Logger.log(
                TAG,
                "TestConnection with domainName: $domainName, port: $port"
            )

            val sslContext: SSLContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(PwTrustManager()), null)
            val sslParams: SSLParameters = sslContext.defaultSSLParameters
            val protocols: Array<String> = sslParams.protocols
            val protocolList = protocols.toList().toMutableList()
            protocolList.remove("SSLv3")
            sslParams.protocols = protocolList.toTypedArray()
            val ciphers: Array<String> = sslParams.cipherSuites
            val cipherList = ciphers.toList().toMutableList()
            val ciphersToRetain = listOf(
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA"
            )
            cipherList.retainAll(ciphersToRetain)
            sslParams.cipherSuites = cipherList.toTypedArray()

            val connectingSocket = sslContext.socketFactory.createSocket() as SSLSocket
            connectingSocket.sslParameters = sslParams

            connectingSocket.connect(
                InetSocketAddress(domainName, port),
                SOCKET_TIMEOUT
            )
            sslSocket = connectingSocket
        } catch (e: Exception) {
            Logger.log(TAG, "TestConnection exception happend")
            e.printStackTrace()
        }

        return sslSocket
    }

    private class WeightComparator : Comparator<w_2> {
        override fun compare(o1: w_2, o2: w_2): Int {
            val weightComparison = compareValues(o2.z, o1.z)
            return weightComparison
        }
    }

    private class PriorityComparator : Comparator<w_2> {
        override fun compare(o1: w_2, o2: w_2): Int {
            val priorityCompare = compareValues(o1.y, o2.y)

            return priorityCompare
        }
    }

    private fun resolveSrvAndGetConnectedSocket(domainName: String): Pair<w_2, SSLSocket>? =
        runBlocking {
            Logger.log(TAG, "ResolveSrvAndGetConnectedSocket with domainName: $domainName")

            if (domainName.isBlank()) {
                return@runBlocking null
            }

            val dnsRecords: List<w_2> = resolveSrv(POOL_SERVICE, PROTOCOL, domainName)

            Logger.log(
                TAG,
                "ResolveSrvAndGetConnectedSocket resolveSrv returned $dnsRecords"
            )

            if (dnsRecords.isEmpty()) {
                return@runBlocking null
            }

            val jobList = arrayListOf<Job>()
            val connectedSocketsMap = ConcurrentHashMap<w_2, SSLSocket>()

            val primaryRecordSocketConnectionTestJob =
                launch(newSingleThreadContext("test-${dnsRecords[0].B}-primary")) {
                    Logger.log(
                        TAG,
                        "ResolveSrvAndGetConnectedSocket primaryRecordSocketConnectionTestJob launched. Testing connection to ${dnsRecords[0]} at thread ${Thread.currentThread()}"
                    )

                    val sslSocket = testConnection(
                        dnsRecords[0].B.toString(),
                        dnsRecords[0].A
                    )

                    Logger.log(
                        TAG,
                        "ResolveSrvAndGetConnectedSocket primaryRecordSocketConnectionTestJob testConnection returned $sslSocket"
                    )

                    if (sslSocket != null) {
                        connectedSocketsMap[dnsRecords[0]] = sslSocket
                    }
                }

            for ((index, record) in dnsRecords.subList(1, dnsRecords.size).withIndex()) {
                jobList.add(
                    launch(newSingleThreadContext("test-${record.B}-$index")) {
                        Logger.log(
                            TAG,
                            "ResolveSrvAndGetConnectedSocket dnsRecordSocketConnectionTestJob launched. Testing connection to $record at thread ${Thread.currentThread()}"
                        )

                        var sslSocket: SSLSocket? = null
                        try {
                            withContext(context = this.coroutineContext) {
                                sslSocket = testConnection(
                                    record.B.toString(),
                                    record.A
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
                                "ResolveSrvAndGetConnectedSocket dnsRecordSocketConnectionTestJobCancellation exception for job test-${record.B}-$index"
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

            var selectedConnectedSocketRecordPair: Pair<w_2, SSLSocket>? = null

            //any sockets that are not selected need to be closed
            val connectedSocketsThatNeedToBeClosed = arrayListOf<SSLSocket>()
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

            for ((index, socket) in connectedSocketsThatNeedToBeClosed.withIndex()) {
                closeConnectedSocketsJobList.add(
                    launch(newSingleThreadContext("closing-${socket.localAddress}-$index")) {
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

            selectedConnectedSocketRecordPair
        }
}
