package m;

import r4.f_2;
import r4.g_2;
import r4.h_2;
import r4.i_2;
import r4.j_2;
import r4.k_2;
import r4.m_2;
import r4.n_2;
import r4.p_2;
import r4.q_2;
import r4.r_2;
import r4.s_2;
import r4.t_2;
import r4.u_2;
import r4.v_2;
import r4.w_2;

/**
 * Each extended interface takes one more leading Object than the one before it. The tail is k.c_2,
 * Integer, Object up to r4.c_2, which has twelve arguments. From r4.e_2 on a second Integer
 * appears, so r4.e_2 takes ten Objects followed by k.c_2, Integer, Integer, Object.
 */
public interface a_2  extends p_2<k.c_2, Integer, Object>, q_2<Object, k.c_2, Integer, Object>,
        r_2<Object, Object, k.c_2, Integer, Object>, s_2<Object, Object, Object, k.c_2, Integer, Object>,
        t_2<Object, Object, Object, Object, k.c_2, Integer, Object>,
        u_2<Object, Object, Object, Object, Object, k.c_2, Integer, Object>,
        v_2<Object, Object, Object, Object, Object, Object, k.c_2, Integer, Object>,
        w_2<Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Object>,
        r4.b_2<Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Object>,
        r4.c_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Object>,
        r4.e_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Integer, Object>,
        f_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Integer, Object>,
        g_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Integer, Object>,
        h_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Integer, Object>,
        i_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Integer, Object>,
        j_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Integer, Object>,
        k_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Integer, Object>,
        m_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Integer, Object>,
        n_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, k.c_2, Integer, Integer, Object> {
}
