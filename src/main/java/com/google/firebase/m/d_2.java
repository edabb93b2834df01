/*
 * Reports whether an SDK heartbeat, a global heartbeat, both or neither fall due for a tag, by
 * asking a g object, read through a provider, two yes/no questions at one shared timestamp. b()
 * builds a component definition that needs a Context and a set of e_2, and creates d_2 from them.
 * The public constructor wraps the call g.a(context) in a w, so the g object is obtained through
 * the provider's get().
 */
package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f {

  /**
   * Gives each worker thread a fixed name so it can be recognised in thread dumps.
   */
  private static final ThreadFactory b =
      runnable -> new Thread(runnable, "heartbeat-information-executor");

  private com.google.firebase.n.b_2<g> a;

  d_2(Context context, Set<e_2> subscribers) {
    this(
        new w<>(() -> g.a(context)),
        subscribers,
        new ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            b));
  }

  public static com.google.firebase.components.d_2<f> b() {
    com.google.firebase.components.d_2.b_2<f> builder = com.google.firebase.components.d_2.a(f.class);
    builder.b(q.i(Context.class));
    builder.b(q.j(e_2.class));
    builder.f(container -> new d_2(container.a(Context.class), container.b(e_2.class)));
    return builder.d();
  }

  d_2(
      com.google.firebase.n.b_2<g> heartBeatControllerProvider,
      Set<e_2> subscribers,
      Executor heartBeatExecutor) {
    this.a = heartBeatControllerProvider;
  }

  /**
   * Returns whether an SDK heartbeat, a global heartbeat, both or neither apply to the given tag
   * at the current time.
   *
   * @param heartBeatTag tag to check the SDK heartbeat for
   */
  @Override
  public f.a_2 a(String heartBeatTag) {
    // The time is read once so both checks judge the same instant; reading it twice could let the
    // two answers fall on opposite sides of a boundary.
    long nowMillis = System.currentTimeMillis();

    boolean isSdkHeartBeat =
        a.get().d(heartBeatTag, nowMillis);
    boolean isGlobalHeartBeat = a.get().c(nowMillis);

    // The combined case must be tested first, because each single-flag branch below would also
    // match when both flags are true.
    if (isSdkHeartBeat && isGlobalHeartBeat) {
      return f.a_2.COMBINED;
    } else if (isGlobalHeartBeat) {
      return f.a_2.GLOBAL;
    } else if (isSdkHeartBeat) {
      return f.a_2.SDK;
    } else {
      return f.a_2.NONE;
    }
  }

}
