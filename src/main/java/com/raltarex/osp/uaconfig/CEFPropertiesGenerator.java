package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * Initializes the CEF properties for OSP from their ISM counterparts when the
 * OSP ones are not already defined. Note that this generator does not activate
 * by default ArcSight connectivity. It is up to the user to do so.
 */
public class CEFPropertiesGenerator implements OtherPropertyGenerator {
	/** Property that makes CEF-logging enabled (ISM) */
	private static final String PROP_CEF_ENABLED = "com.raltarex.ism.audit.cef.enabled"; //$NON-NLS-1$

	/**
	 * The DNS name or IP address of the system that is running the CEF SysLog
	 * collector.
	 */
	private static final String PROP_CEF_HOST = "com.raltarex.ism.audit.cef.host"; //$NON-NLS-1$

	/** The port on which ArcSight SysLog collector listens. */
	private static final String PROP_CEF_PORT = "com.raltarex.ism.audit.cef.port"; //$NON-NLS-1$

	/** The protocol used to reach the SysLog collector. */
	private static final String PROP_CEF_PROTOCOL = "com.raltarex.ism.audit.cef.protocol"; //$NON-NLS-1$

	/**
	 * Where CEF cache file is to be stored (CEF elements are also locally
	 * stored in a disk-based buffer file before being pushed to the SysLog
	 * collector).
	 */
	private static final String PROP_CEF_CACHE_FILE_DIR = "com.raltarex.ism.audit.cef.cache-file-dir"; //$NON-NLS-1$

	/** Equivalent to PROP_CEF_ENABLED */
	private static final String PROP_OSP_CEF_ENABLED = "com.raltarex.idm.osp.cef.enabled"; //$NON-NLS-1$

	/** Equivalent to PROP_CEF_HOST */
	private static final String PROP_OSP_CEF_HOST = "com.raltarex.idm.osp.cef.hostName"; //$NON-NLS-1$

	/** Equivalent to PROP_CEF_PORT */
	private static final String PROP_OSP_CEF_PORT = "com.raltarex.idm.osp.cef.port"; //$NON-NLS-1$

	/** Equivalent to PROP_CEF_CACHE_FILE_DIR */
	private static final String PROP_OSP_CEF_CACHE_DIR = "com.raltarex.idm.osp.cef.cachePath"; //$NON-NLS-1$

	/** Equivalent to PROP_CEF_PROTOCOL */
	private static final String PROP_OSP_CEF_PROTOCOL = "com.raltarex.idm.osp.cef.protocol"; //$NON-NLS-1$

	@SuppressWarnings("unchecked")
	private static final Collection<? extends Map.Entry<? extends String, ? extends String>> ISM_TO_OSP = CollectionUtil
			.finalCollection(
					CollectionUtil
							.newEntry(PROP_CEF_ENABLED, PROP_OSP_CEF_ENABLED),
					CollectionUtil.newEntry(PROP_CEF_HOST, PROP_OSP_CEF_HOST),
					CollectionUtil.newEntry(PROP_CEF_PORT, PROP_OSP_CEF_PORT),
					CollectionUtil.newEntry(PROP_CEF_PROTOCOL,
							PROP_OSP_CEF_PROTOCOL),
					CollectionUtil.newEntry(PROP_CEF_CACHE_FILE_DIR,
							PROP_OSP_CEF_CACHE_DIR));

	/**
	 * Copies each ISM CEF property from config to its OSP counterpart in props. The copy happens
	 * only when the OSP one is not already defined in props and the ISM one is defined. For
	 * example, config cef.port=1468 sets com.raltarex.idm.osp.cef.port=1468 unless props already has
	 * it. Nothing is enabled unless the ISM enabled flag itself is set.
	 */
	@Override
	public void generateOtherProperties(Properties props, Properties config,
			PropertiesSupplier loader) {
		for (Map.Entry<? extends String, ? extends String> entry : ISM_TO_OSP) {
			String ospProp = entry.getValue();
			if (StringUtil.isDefined(props.getProperty(ospProp)))
				continue;
			String guiProp = config.getProperty(entry.getKey());
			if (!StringUtil.isDefined(guiProp))
				continue;
			props.setProperty(ospProp, guiProp);
		}
	}
}
