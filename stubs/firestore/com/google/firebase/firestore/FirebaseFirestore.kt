// Stand-in for Cloud Firestore, the app's licence server, which no registry here serves.
// As the stand-in of a licence server it always refuses: every read, write and transaction
// fails the way a refused request does, so no licence can be activated, created or listed.
// Only the members the app calls are here; Task comes from the served play-services-tasks,
// whose listeners run on the main thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> =
        refused("transaction")

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        internal fun <T> refused(what: String): Task<T> =
            Tasks.forException(Exception("PERMISSION_DENIED: the licence server refused the $what"))
    }
}

class CollectionReference internal constructor(val path: String) {

    fun document(documentPath: String): DocumentReference = DocumentReference("$path/$documentPath")

    fun get(): Task<QuerySnapshot> = FirebaseFirestore.refused("read of $path")
}

class DocumentReference internal constructor(val path: String) {

    fun get(): Task<DocumentSnapshot> = FirebaseFirestore.refused("read of $path")

    fun set(data: Any): Task<Void> = FirebaseFirestore.refused("write of $path")

    fun update(data: Map<String, Any?>): Task<Void> = FirebaseFirestore.refused("update of $path")

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        FirebaseFirestore.refused("update of $path")
}

class Transaction internal constructor() {

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot =
        throw Exception("PERMISSION_DENIED: the licence server refused the read of ${documentRef.path}")

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction = this
}

open class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {

    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = get(field) as? String

    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) : DocumentSnapshot(id, data)

class QuerySnapshot internal constructor(
    private val documents: List<QueryDocumentSnapshot>
) : Iterable<QueryDocumentSnapshot> {
    override fun iterator(): Iterator<QueryDocumentSnapshot> = documents.iterator()
}

class FieldValue private constructor() {
    companion object {
        private val DELETE = FieldValue()

        @JvmStatic
        fun delete(): FieldValue = DELETE
    }
}
