/*
 * Runs tasks one at a time, in queue order, on a shared ExecutorService. execute appends and
 * executePriority prepends; either one submits the drain only when executing shows that none is
 * active. The drain holds the backlog lock while it runs tasks, so other threads block in execute
 * until the drain finishes.
 */
package com.evdavex.smugchat.util;

import com.google.common.collect.Queues;

import java.util.Deque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

public class SerialTaskRunner implements Executor {
    private final Deque<Runnable> backlog = Queues.newLinkedBlockingDeque();
    private boolean executing = false;
    private final Runnable executor = new Runnable() {
        @Override
        public void run() {
            synchronized (backlog){
                while(!backlog.isEmpty()){
                    try{
                        // A failing task is printed and skipped, and the drain goes on with the
                        // next one.
                        backlog.remove().run();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                executing = false;
            }
        }
    };
    private final ExecutorService actualThreadPool;

    public SerialTaskRunner(ExecutorService threadPool) {
        actualThreadPool = threadPool;
    }


    @Override
    public void execute(@NotNull Runnable task) {
        synchronized(backlog){
            backlog.addLast(task);

            if(!executing){
                executing = true;
                actualThreadPool.submit(executor);
            }
        }
    }

    public void executePriority(Runnable task){
        if(task!=null){
            synchronized (backlog){
                backlog.addFirst(task);

                if(!executing){
                    executing = true;
                    actualThreadPool.submit(executor);
                }
            }
        }
    }
}
