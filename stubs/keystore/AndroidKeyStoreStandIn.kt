// A stand-in for the Android Keystore (a device part Robolectric lacks): software AES keys kept in memory.
// The host side installs it once:
//   if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(stubs.keystore.AndroidKeyStoreStandIn())
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in (in memory)") {
    init {
        put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    companion object {
        /** Keys by alias, shared by every KeyStore and KeyGenerator of this provider. */
        val keys: MutableMap<String, Key> = Collections.synchronizedMap(LinkedHashMap())
    }
}

/** KeyStore "AndroidKeyStore": key entries only, nothing loaded or stored. */
class MemoryKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
        keys[alias] = key
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("encoded keys")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificates")
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

/** KeyGenerator "AES" initialised with a KeyGenParameterSpec: the key is stored under the spec's alias. */
class AesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        size = keysize
        engineInit(random)
    }

    // The spec is read by its method names: a provider installed from one Robolectric sandbox serves the others,
    // whose KeyGenParameterSpec is another class of the same name.
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        if (params?.javaClass?.name != "android.security.keystore.KeyGenParameterSpec")
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        engineInit(random)
    }

    override fun engineGenerateKey(): SecretKey {
        val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
        alias?.let { AndroidKeyStoreStandIn.keys[it] = key }
        return key
    }
}
