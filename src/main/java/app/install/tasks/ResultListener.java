package app.install.tasks;

/**
 * Listens for either outcome of a task.
 */
interface ResultListener extends SuccessListener<Object>, FailureListener {
}
