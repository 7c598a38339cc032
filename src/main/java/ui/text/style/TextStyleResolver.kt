package ui.text.style

import c2.a0_2
import c2.a1_2
import ui.text.style.y_2

object TextStyleResolver {

    /**
     * Attributes that count as unset are replaced by these values; color and background are
     * compared against a0_2.b.e(), and the sizes are tested with i3.q_2.d.
     */
    private val defaultFontSize: Long = i3.q_2.c(14)
    private val defaultLetterSpacing: Long = i3.q_2.c(0)
    private val defaultColor: Long = a0_2.b.a()
    private val defaultLineHeight: Long = i3.p.b.a()
    private val defaultBackground: Long = a0_2.b.d()

    // Returns a copy of the style with every unset attribute replaced by its default.
    @JvmStatic
    fun resolveStyle(style: y_2, direction: i3.o_2): y_2 {
        val colors = a0_2.b
        return y_2(
            if (style.f() == colors.e()) defaultColor else style.f(),
            if (i3.q_2.d(style.i())) defaultFontSize else style.i(),
            style.l() ?: a3.j_2.x.c(),
            a3.h_2.c(style.j()?.i() ?: a3.h_2.b.b()),
            a3.i_2.c(style.k()?.k() ?: a3.i_2.b.a()),
            style.g() ?: a3.e_2.w.a(),
            style.h() ?: "",
            if (i3.q_2.d(style.m())) defaultLetterSpacing else style.m(),
            f3.a_2.b(style.e()?.h() ?: f3.a_2.b.a()),
            style.t() ?: f3.f_2.c.a(),
            style.o() ?: c3.f_2.y.a(),
            if (style.d() == colors.e()) defaultBackground else style.d(),
            style.r() ?: f3.d_2.b.b(),
            style.p() ?: a1_2.d.a(),
            f3.c_2.g(style.q()?.m() ?: f3.c_2.b.f()),
            f3.e_2.f(resolveTextAlign(direction, style.s())),
            if (i3.q_2.d(style.n())) defaultLineHeight else style.n(),
            style.u() ?: f3.g_2.c.a(),
            null
        )
    }

    // Picks the value matching the layout direction when none or the content-dependent one is set.
    @JvmStatic
    fun resolveTextAlign(layoutDirection: i3.o_2, align: f3.e_2?): Int {
        val companion = f3.e_2.b
        val content = companion.a()
        // A content-dependent alignment maps to b()/c() by direction, while a null alignment maps
        // to d()/e(), so unset and content-dependent resolve differently.
        return if (align != null && f3.e_2.i(align.l(), content)) {
            when (layoutDirection) {
                i3.o_2.Ltr -> companion.b()
                i3.o_2.Rtl -> companion.c()
            }
        } else if (align == null) {
            when (layoutDirection) {
                i3.o_2.Ltr -> companion.d()
                i3.o_2.Rtl -> companion.e()
            }
        } else {
            // Any other explicit alignment is returned unchanged, whatever the layout direction.
            align.l()
        }
    }
}
