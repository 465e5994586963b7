package su.selralia.forestplaces.ui

// Callback that does nothing, used after a permission request result.
internal object NoOpAction : () -> Unit {
    /**
     * Passing this where an action is required makes invoking it do nothing.
     */
    override fun invoke() {}
}
