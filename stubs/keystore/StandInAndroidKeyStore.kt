// STAND-IN for the Android key store (the "AndroidKeyStore" security provider), a device service
// Robolectric lacks. A test installs it with Security.addProvider(StandInAndroidKeyStore()); the
// code's KeyGenerator.getInstance("AES", "AndroidKeyStore") and KeyStore.getInstance("AndroidKeyStore")
// then reach it. It makes real AES keys, keeps them in memory under the alias of their
// KeyGenParameterSpec, and hands them back. It does not hold a key back until the user has
// authenticated: the test's biometric prompt result stands for that.
package epic.mychart.android.library.utilities

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class StandInAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for the Android key store") {
    init {
        put("KeyGenerator.AES", Generator::class.java.name)
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec names the key")

        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec names the key")

        /**
         * The key comes from SunJCE at its default AES size and ignores the spec's size, purposes
         * and modes, and its encoded bytes can be read. The Android key store honours the spec and
         * keeps key material inside the store.
         */
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES", "SunJCE").generateKey().also { KEYS[alias!!] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = KEYS[alias]
        override fun engineContainsAlias(alias: String?) = KEYS.containsKey(alias)
        override fun engineIsKeyEntry(alias: String?) = KEYS.containsKey(alias)
        override fun engineDeleteEntry(alias: String?) { KEYS.remove(alias) }
        override fun engineAliases() = Collections.enumeration(KEYS.keys.toList())
        override fun engineSize() = KEYS.size
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("keys come from the key generator")
    }

    companion object {
        private val KEYS = HashMap<String, SecretKey>()
    }
}
