package cn.wd.checkout.processor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 后台任务执行器
 */
public class TaskExecutor {

	/**
	 * 认证请求与结果上传共用的线程池
	 */
	public static final Executor EXECUTOR = Executors.newCachedThreadPool();
}
