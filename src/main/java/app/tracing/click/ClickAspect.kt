/*
 * AspectJ advice that reports clicks before letting the original listener run. Each @Around method
 * reads the clicked view, or the dialog and the button index, from the join point's arguments and
 * hands it to the ClickTracer singleton. It then calls proceed() so the listener still runs. The
 * companion object holds the single aspect instance, which woven code gets through aspectOf().
 */
package app.tracing.click

import android.content.DialogInterface
import android.view.View
import org.aspectj.lang.NoAspectBoundException
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect

@Aspect
class ClickAspect {
    @Around("execution(* android.widget.AdapterView.OnItemClickListener.onItemClick(..))")
    @Throws(Throwable::class)
    fun onItemClick(joinPoint: ProceedingJoinPoint) {
        val args = joinPoint.args
        // OnItemClickListener.onItemClick receives (parent, view, position, id), so index 1 is the
        // row view that was clicked.
        if (args.size > 1 && args[1] is View) {
            ClickTracer.getInstance().trackView(args[1] as View)
        }
        joinPoint.proceed()
    }

    @Around("execution(* android.content.DialogInterface.OnClickListener.onClick(..))")
    @Throws(Throwable::class)
    fun onDialogClick(joinPoint: ProceedingJoinPoint) {
        val args = joinPoint.args
        // DialogInterface.OnClickListener.onClick receives (dialog, which), where which identifies
        // the button or item that was pressed.
        if (args.size > 1 && args[0] is DialogInterface && args[1] is Int) {
            ClickTracer.getInstance().trackDialog(
                args[0] as DialogInterface,
                args[1] as Int
            )
        }
        joinPoint.proceed()
    }

    fun beforeViewClick(joinPoint: ProceedingJoinPoint) {
        val args = joinPoint.args
        if (args.isNotEmpty() && args[0] is View) {
            ClickTracer.getInstance().trackView(args[0] as View)
        }
        joinPoint.proceed()
    }

    @Around("execution(* android.view.View.OnClickListener.onClick(..))")
    @Throws(Throwable::class)
    fun aroundViewClick(joinPoint: ProceedingJoinPoint) {
        val args = joinPoint.args
        // View.OnClickListener.onClick receives only the clicked view.
        if (args.isNotEmpty() && args[0] is View) {
            ClickTracer.getInstance().trackView(args[0] as View)
        }
        joinPoint.proceed()
    }

    companion object {
        @JvmField
        var INSTANCE: ClickAspect? = null
        private var initError: Throwable? = null

        init {
            try {
                // If construction fails, the error is kept so that aspectOf() can report it as the
                // cause.
                createInstance()
            } catch (t: Throwable) {
                initError = t
            }
        }

        @JvmStatic
        private fun createInstance() {
            INSTANCE = ClickAspect()
        }

        @JvmStatic
        fun aspectOf(): ClickAspect {
            // Throws NoAspectBoundException, with the saved init error as its cause, when no
            // instance exists.
            return INSTANCE ?: throw NoAspectBoundException("com.fenreto.j.ClickAspect", initError)
        }
    }
}
