/*
 * A JUnit runner built on Serenity's runner that filters contract tests by run group before they
 * execute. Every constructor ends in the four-argument one, which calls super and then init. init
 * copies "global-data" into thread-local global variables and resolves the run group. It loads
 * four include/exclude lists for that group into ThreadLocalManager and registers a listener that
 * tracks test status. runChild reads ContractInfo on the method and Feature on its class; a
 * rejected test is reported as ignored, and any other test goes on to Serenity. The thread-local
 * state must be filled by init before runChild reads it.
 */
package com.iv.mamba.contracts.framework.runner;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.iv.mamba.contracts.framework.filters.ContractInfo;
import com.iv.mamba.contracts.framework.filters.Feature;
import com.iv.mamba.contracts.framework.models.ThreadLocalManager;
import com.iv.mamba.contracts.framework.utils.ConfigurationReader;
import com.iv.mamba.contracts.framework.utils.RunGroup;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.serenitybdd.junit.runners.SerenityRunner;
import net.serenitybdd.core.Serenity;
import net.thucydides.core.batches.BatchManager;
import net.thucydides.core.guice.Injectors;
import net.thucydides.core.guice.webdriver.WebDriverModule;
import net.thucydides.core.steps.StepEventBus;
import net.thucydides.core.webdriver.DriverConfiguration;
import net.thucydides.core.webdriver.ThucydidesWebDriverSupport;
import net.thucydides.core.webdriver.WebdriverManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.runner.Description;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MambaRunner extends SerenityRunner {

	private static final Logger log = LoggerFactory.getLogger(MambaRunner.class);

	/**
	 * Created and registered in init; isTestIncluded asks it whether any test has failed, for
	 * features marked stopOnFailure.
	 */
	private StatusTrackingStepListener statusTrackingStepListener;

	/**
	 * Uses an injector built from Serenity's WebDriverModule; the other constructors let callers
	 * supply their own module or injector.
	 */
	public MambaRunner(Class<?> klass) throws InitializationError {
		this(klass, Injectors.getInjector(new WebDriverModule()));
	}

	public MambaRunner(Class<?> klass, Module module) throws InitializationError {
		this(klass, Injectors.getInjector(module));
	}

	public MambaRunner(Class<?> klass, Injector injector) throws InitializationError {
		this(klass, ThucydidesWebDriverSupport.getWebdriverManager(),
				injector.getInstance(DriverConfiguration.class), injector.getInstance(BatchManager.class));
	}

	public MambaRunner(Class<?> klass, WebdriverManager webDriverManager, DriverConfiguration configuration,
			BatchManager batchManager) throws InitializationError {
		super(klass, webDriverManager, configuration, batchManager);
		// Runs after super, so the lists and the listener are in place before any child test runs.
		init();
	}

	public void init() {
		log.info("MambaRunner.init");

		// ------- init Global Vars
		Object globalData = ConfigurationReader.getProperty("global-data");
		if (null != globalData) {
			// Each value is stored as its toString() text, so numbers and booleans become strings.
			Map<String, Object> globalDataMaps = (Map<String, Object>) globalData;
			globalDataMaps.forEach((key, value) -> {
				ThreadLocalManager.globalVariables.get().put(key, value.toString());
			});
		}

		// put the runGroup val
		ThreadLocalManager.globalVariables.get().put("runGroup", getRunGroup());

		loadIncludeExcludeInThreadLocal(ThreadLocalManager.globalVariables.get().get("runGroup"));

		statusTrackingStepListener = new StatusTrackingStepListener();
		// The listener sees step events from the tests that follow, which is what lets
		// stopOnFailure skip later tests.
		StepEventBus.getEventBus().registerListener(statusTrackingStepListener);
	}

	/**
	 * Precedence is system property, then configuration, then "validate". For example,
	 * -DrunGroup=smoke wins, while a blank system property falls through to the configured value.
	 */
	private String getRunGroup() {
		String runGroup = System.getProperty("runGroup");
		if (StringUtils.isBlank(runGroup)) {
			Object configuredRunGroup = ConfigurationReader.getProperty("runGroup");
			runGroup = configuredRunGroup != null ? configuredRunGroup.toString() : null;
		}
		if (StringUtils.isBlank(runGroup)) {
			runGroup = RunGroup.validate.name();
		}
		return runGroup;
	}

	/**
	 * For run group "smoke", the first key read is "smoke.execute.testcase.include".
	 */
	private void loadIncludeExcludeInThreadLocal(String runGroup) {
		ThreadLocalManager.includedTestCase.set(getPropertiesAsList(runGroup + ".execute.testcase.include"));
		ThreadLocalManager.excludedTestCase.set(getPropertiesAsList(runGroup + ".execute.testcase.exclude"));
		ThreadLocalManager.includedFeatures.set(getPropertiesAsList(runGroup + ".execute.feature.include"));
		ThreadLocalManager.excludedFeatures.set(getPropertiesAsList(runGroup + ".execute.feature.exclude"));
	}

	/**
	 * A missing property gives an empty list, never null. A single string becomes a one-element
	 * list, and any other value is cast to a list of strings.
	 */
	private List<String> getPropertiesAsList(String property) {
		List<String> propertyList = new ArrayList<>();
		Object listObj = ConfigurationReader.getProperty(property);
		if (listObj != null) {
			if (listObj instanceof String) {
				propertyList.add(listObj.toString());
			} else {
				propertyList = (List<String>) listObj;
			}
		}
		return propertyList;
	}

	@Override
	protected void runChild(FrameworkMethod method, RunNotifier notifier) {
		log.info("Mamba Runner:runChild");

		// Methods without ContractInfo skip the filter entirely and always go on to normal
		// execution.
		ContractInfo contractInfo = method.getAnnotation(ContractInfo.class);
		Feature feature = method.getDeclaringClass().getAnnotation(Feature.class);
		String runGroup = ThreadLocalManager.globalVariables.get().get("runGroup");

		if (null != contractInfo) {
			if (!isTestIncluded(feature, contractInfo, runGroup)) {
				// JUnit is told first; then the Serenity event bus gets a start, an ignore and a
				// finish, so the report records the test as ignored rather than missing.
				notifier.fireTestIgnored(describeChild(method));
				testStarted(method);
				StepEventBus.getEventBus().testIgnored();
				StepEventBus.getEventBus().testFinished();
				return;
			}
		}

		// Methods that isIgnored reports are announced as ignored here, but execution still
		// continues below.
		processTestMethodAnnotationsFor(method);
		Serenity.initializeTestSession();

		prepareBrowserForTest();

		additionalBrowserCleanup();

		performRunChild(method, notifier);
	}

	public boolean isTestIncluded(Feature feature, ContractInfo contractInfo, String runGroup) {
		boolean isTestIncluded = true;

		// Checked before any list: once any test has failed, every later test of a stopOnFailure
		// feature is rejected.
		if (feature!=null && feature.stopOnFailure() && statusTrackingStepListener.anyTestFailed()) {
			return false;
		}

		List<String> includedTestList = ThreadLocalManager.includedTestCase.get();
		List<String> excludedTestList = ThreadLocalManager.excludedTestCase.get();
		List<String> includedFeatureList = ThreadLocalManager.includedFeatures.get();
		List<String> excludedFeatureList = ThreadLocalManager.excludedFeatures.get();

		// nothing configured: include everything, exclude nothing
		if ((null == includedTestList || includedTestList.isEmpty())
				&& (includedFeatureList == null || includedFeatureList.isEmpty())
				&& (null == excludedTestList || excludedTestList.isEmpty())
				&& (excludedFeatureList == null || excludedFeatureList.isEmpty())) {

			// Defaults apply only when all four lists are empty. Example: if only an exclude list
			// is set, both include lists stay empty, so featureIncluded and testIncluded are false
			// and no contract test runs.
			includedTestList = new ArrayList<>();
			includedTestList.add("ALL");

			includedFeatureList = new ArrayList<>();
			includedFeatureList.add("ALL");

			excludedTestList = new ArrayList<>();
			excludedTestList.add("NONE");

			excludedFeatureList = new ArrayList<>();
			excludedFeatureList.add("NONE");
		}

		// Example: serviceName " orders ", apiName "create" and an empty scenarioName give
		// "orders.create.".
		String testContractName = contractInfo.contractName();
		if (StringUtil.isNullOrEmpty(testContractName)) {
			testContractName = getTextValue(contractInfo.serviceName()) + "." + getTextValue(contractInfo.apiName())
					+ "." + getTextValue(contractInfo.scenarioName());
		}

		boolean testIncluded = false;
		if (listContainsValue(includedTestList, "ALL") || listContainsValue(includedTestList, testContractName)) {
			testIncluded = true;
		}

		boolean testExcluded = false;
		// "ALL" in an exclude list rejects every test, whatever the include lists say.
		if (listContainsValue(excludedTestList, "ALL") || listContainsValue(excludedTestList, testContractName)) {
			testExcluded = true;
		}

		boolean featureIncluded = false;
		if (listContainsValue(includedFeatureList, "ALL")
				|| (feature != null && listContainsValue(includedFeatureList, feature.name()))) {
			featureIncluded = true;
		}
		boolean featureExcluded = false;
		if (listContainsValue(excludedFeatureList, "ALL")
				|| (feature != null && listContainsValue(excludedFeatureList, feature.name()))) {
			featureExcluded = true;
		}

		// Exclusion wins over inclusion: a test runs when its feature or its test case is included
		// and neither is excluded. With no lists configured, "ALL" and "NONE" apply and every test
		// that passed the stop-on-failure check runs.
		if (!featureExcluded && !testExcluded && (featureIncluded || testIncluded)) {
			isTestIncluded = true;
		} else {
			isTestIncluded = false;
		}

		return isTestIncluded;
	}

	/**
	 * Null or empty text becomes "", and surrounding whitespace is trimmed, so "  " also becomes
	 * "".
	 */
	private String getTextValue(String text) {
		if (!StringUtil.isNullOrEmpty(text)) {
			return text.trim();
		}
		return "";
	}

	/**
	 * Matching is exact and case-sensitive, and a null or empty list matches nothing.
	 */
	private boolean listContainsValue(List<String> list, String text) {
		if (!CollectionUtils.isEmpty(list)) {
			Optional<String> value = list.stream().filter(e -> e.equals(text)).findAny();
			return value.isPresent();
		}
		return false;
	}

	private void testStarted(FrameworkMethod method) {
		// Builds the JUnit description from the declaring class and the test name, so the step
		// listener opens a test entry before it is marked ignored.
		getStepListener().testStarted(
				Description.createTestDescription(method.getMethod().getDeclaringClass(), testName(method)));
	}

	private void processTestMethodAnnotationsFor(FrameworkMethod method) {
		if (isIgnored(method)) {
			testStarted(method);
			StepEventBus.getEventBus().testIgnored();
			StepEventBus.getEventBus().testFinished();
		}
	}

	private void performRunChild(FrameworkMethod method, RunNotifier notifier) {
		// Hands the test to SerenityRunner's own runChild once filtering and browser setup are
		// done.
		super.runChild(method, notifier);
	}

}
