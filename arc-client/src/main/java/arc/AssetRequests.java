package arc;

import arc.exception.TransientFailure;
import arc.file.matching.ConstructMetadata;
import arc.message.DimeRecord;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the asset.create or asset.set call for one file, or nothing when the server already holds
 * the same content.
 */
public class AssetRequests {

	/**
	 * Returns null when no upload is needed. The settings name, when it has text, replaces the
	 * relative path for the checksum lookup.
	 */
	public static ServiceCall buildRequest(ServerConnection connection, MetadataSource metadataSource, AssetOptions baseOptions, String relativePath, ImportSettings settings)
			throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
					ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence,
					ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax,
					ExSyntaxError, XPath.ExInvalid, IOException {
		// Figure out the name as the server will see it
		String assetPath = StringUtil.hasText(settings.getName()) ? settings.getName() : relativePath;
		// Merge the metadata; the checksum is looked up where create and set will write
		AssetOptions assetOptions = mergeMetadata(metadataSource, settings, baseOptions);
		// Fetch the checksum to see if the asset exists
		ChecksumInfo checksum = fetchChecksum(connection, assetPath, assetOptions);
		// Is the asset already there, and the same file size and checksum?
		if (!needsUpdate(assetPath, settings, checksum)) {
			return null;
		}

		// Treated as new when no checksum info came back or the asset does not exist.
		return buildAssetRequest(connection, assetOptions, relativePath, (checksum == null || !checksum.isExists()), settings);
	}

	/**
	 * When nothing is merged, the base options object itself is returned, and compact() below then
	 * changes its meta.
	 */
	private static AssetOptions mergeMetadata(MetadataSource source, ImportSettings importSettings, AssetOptions baseOptions)
			throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid {
		ConstructMetadata rm = source.getMetadata();
		// If the rm is null, we have no metadata to merge, only the namespace and name overrides
		if (rm == null && importSettings != null && importSettings.getNamespace() == null && importSettings.getName() == null)
			return baseOptions;
		// If there's no import settings we cannot do anything
		if (importSettings == null)
			return baseOptions;
		// Merged values go into a copy so the base options, shared across files, stay as they
		// were.
		AssetOptions mergedOptions = baseOptions;
		// Anything to merge?
		if (importSettings.hasMetadata() || (importSettings.getNamespace() != null) || (importSettings.getName() != null)) {
			// Clone the options
			if (baseOptions == null)
				mergedOptions = new AssetOptions();
			else
				mergedOptions = baseOptions.copy();
			// Import settings override
			if (importSettings.getNamespace() != null) {
				mergedOptions.setNamespace(importSettings.getNamespace());
			}
			if (importSettings.getName() != null) {
				mergedOptions.setName(importSettings.getName());
			}

			// Merge order: import fields other than documents (type 2) first, then the existing
			// fields, then import documents last. Type 1 replaces the first same-named field. Type
			// 3 removes all same-named fields and then adds. For any other type, a field whose
			// name is already present is dropped.
			if (rm != null && rm.isMerge()) {
				if (importSettings.hasMetadata()) {
					// Get existing metadata and clear it. We will add fields back in order, allowing each to be merged as needed
					XmlElement existingMeta = mergedOptions.getMeta();
					XmlElement mergedMeta = new XmlElement("meta");
					mergedOptions.setMeta(mergedMeta, mergedOptions.isMetaInherited());
					// Now we merge the individual source metadata fields into the meta
					Iterator<XmlElement> itSource = importSettings.getMetaElements().iterator();
					while (itSource.hasNext()) {
						XmlElement eSource = itSource.next();
						// Document merges (type 2) are added last
						int mergeType = eSource.mergeType();
						if (mergeType != 2) {
							XmlElement eDest = mergedMeta.getChild(eSource.getName());
							if (eDest == null) {
								// Do not already have the field, so just add it
								mergedMeta.addChild(eSource);
							} else {
								if (mergeType == 1) {
									eDest.replaceWith(eSource);
								} else if (mergeType == 3) {
									// Remove the existing fields
									List<XmlElement> children = mergedMeta.getChildrenNamed(eSource.getName());
									if (children != null) {
										Iterator<XmlElement> i = children.iterator();
										while (i.hasNext()) {
											mergedMeta.removeChild(i.next());
										}
									}
									// ... and add the fields back in
									mergedMeta.addChild(eSource);
								}
							}
						}
					}
					// Existing metadata of the options
					if (existingMeta != null && existingMeta.getChildren() != null) {
						// Now we merge the existing metadata fields into the mergedMeta
						Iterator<XmlElement> itDestination = existingMeta.getChildren().iterator();
						while (itDestination.hasNext()) {
							// Here the existing field's own merge type decides. An existing field
							// of another type loses to an import field with the same name.
							XmlElement eSource = itDestination.next();
							XmlElement eDest = mergedMeta.getChild(eSource.getName());
							if (eDest == null) {
								// Do not already have the field, so just add it
								mergedMeta.addChild(eSource);
							} else {
								int mergeType = eSource.mergeType();
								if (mergeType == 1) {
									eDest.replaceWith(eSource);
								} else if (mergeType == 2) {
									mergedMeta.addChild(eSource);
								} else if (mergeType == 3) {
									// Remove the existing fields
									List<XmlElement> children = mergedMeta.getChildrenNamed(eSource.getName());
									if (children != null) {
										Iterator<XmlElement> i = children.iterator();
										while (i.hasNext()) {
											mergedMeta.removeChild(i.next());
										}
									}
									// ... and add the fields back in
									mergedMeta.addChild(eSource);
								}
							}
						}
					}
					// Document merges from the import settings
					Iterator<XmlElement> itDocument = importSettings.getMetaElements().iterator();
					while (itDocument.hasNext()) {
						XmlElement document = itDocument.next();
						if (document.mergeType() == 2) {
							mergedMeta.addChild(document);
						}
					}
				}
			} else {
				if (importSettings.hasMetadata()) {
					// Append the import metadata to the existing metadata
					XmlElement eMeta = mergedOptions.getMeta();
					// A new meta takes the current inherited flag so that flag is not lost.
					if (eMeta == null) {
						eMeta = new XmlElement("meta");
						mergedOptions.setMeta(eMeta, mergedOptions.isMetaInherited());
					}
					eMeta.addChildren(importSettings.getMetaElements());
				}
			}
		}

		// Compacting can leave the meta empty; it is still sent.
		if (mergedOptions != null && mergedOptions.getMeta() != null) {
			mergedOptions.getMeta().compact();
		}
		return mergedOptions;
	}

	private static ChecksumInfo fetchChecksum(ServerConnection connection, String relativePath, AssetOptions options)
			throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
			ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
			ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
		// Server paths use '/', so local separators are converted first.
		if (File.separatorChar != '/') {
			relativePath = relativePath.replace(File.separatorChar, '/');
		}
		String filePath = PathUtil.join(options.getNamespace(), relativePath, "/");
		String forcedName = options.getName();
		// Keeps the parent folder of the joined path and puts the forced name in place of the file
		// name.
		if (forcedName != null) {
			// Need to replace the filename with the forced name
			PathParts fileParts = PathUtil.split(filePath, '/', true);
			filePath = PathUtil.join(fileParts.parent, forcedName, "/");
		}
		// An asset that exists without content has no checksum
		ServiceArgs sa = new ServiceArgs();
		sa.add("id", "path=" + filePath);
		try {
			XmlElement response = connection.invoke("asset.check.sum.get", sa.getArgs());

			String cs = response.getString("csum");
			// No checksum together with exists=false (or missing) means no asset, so null is
			// returned.
			if (cs == null) {
				if (response.getBoolean("exists", false)) {
					return new ChecksumInfo(true);
				}
				return null;
			}
			// The checksum arrives as hex text; for example, "1a" parses to 26.
			long checksum = Long.parseLong(cs, 16);
			long length = response.getLong("csum/@length");
			return new ChecksumInfo(checksum, length);
		} catch (ConnectException e) {
			// Only connection failures become TransientFailure. Other IOExceptions pass through
			// unchanged.
			throw new TransientFailure(e);
		}
	}

	/**
	 * Check the assets file size and checksum to see whether the content needs updating
	 */
	private static boolean needsUpdate(String path, ImportSettings settings, ChecksumInfo checksum) throws IOException {
		// The order matters. A missing asset needs an update. A size difference means an update
		// without computing the checksum. With no calculator, an update is always sent.
		if (checksum == null || !checksum.isExists()) {
			return true;
		}
		// OK, so the asset exists. Check the file size and checksum as appropriate. First, check for different file size	
		if (checksum.getLength() != settings.getSize()) {
			return true;
		}
		ChecksumCalculator checksumCalculator = settings.getChecksumCalculator();
		if (checksumCalculator == null) {
			return true;
		}
		// Compare the local checksum over the stored length with the stored checksum
		if (checksumCalculator.calculate(checksum.getLength()) != checksum.getChecksum()) {
			return true;
		}
		return false;
	}

	private static String getStoreName(ServerConnection connection, AssetOptions baseOptions)
			throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
			ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
			ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
		// Costs one server call for each request built.
		String namespace = "/";
		if (baseOptions != null && baseOptions.getNamespace() != null) {
			namespace = baseOptions.getNamespace();
		}
		ServiceArgs sa = new ServiceArgs();
		sa.add("namespace", namespace);
		try {
			XmlElement store = connection.invoke("asset.namespace.store.name", sa.getArgs());
			return store.getString("store");
		} catch (ConnectException e) {
			throw new TransientFailure(e);
		}

	}

	private static ServiceCall buildAssetRequest(ServerConnection connection, AssetOptions options, String relativePath, boolean isNew, ImportSettings settings)
			throws TransientFailure, DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
			ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
			ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
		String namespace = options.getNamespace();
		String name = options.getName();
		if (File.separator.equals("\\")) {
			relativePath = relativePath.replace("\\", "/");
		}
		String assetPath = null;
		// New or unnamed assets use namespace plus relative path. Otherwise the forced name
		// replaces the file name.
		if (isNew || (name == null)) {
			assetPath = PathUtil.join(namespace, relativePath, "/");
		} else {
			assetPath = PathUtil.join(PathUtil.split(PathUtil.join(namespace, relativePath, "/"), '/', true).parent, name, "/");
		}
		String assetExt = FileUtil.extension(relativePath);
		// With a session id, the update path is always taken, even when the checksum lookup found
		// no asset.
		if (options.hasSessionId()) {
			isNew = false;
		}
		String store = getStoreName(connection, options);
		// Should we be creating a new asset on the server?
		if (isNew) {

			PathParts fileParts = PathUtil.split(assetPath, '/', true);
			// Build the request
			ServiceArgs sa = new ServiceArgs();
			// Path - need namespace and asset name
			if (fileParts.parent != null) {
				sa.add("namespace", new String[] { "create", "true" }, fileParts.parent);
			}
			// When options are disabled and no name is given, no "name" is sent and naming is left
			// to the server.
			if (name == null && options.isEnabled()) {
				// Don't add name if disabled
				name = fileParts.name;
			}
			if (name != null) {
				sa.add("name", name);
			}
			if (store != null) {
				sa.add("store", store);
			}
			// First the asset options
			if (options != null) {
				if (options.getType() != null) {
					sa.add("type", options.getType());
				}
				if (options.getModel() != null) {
					sa.add("model", options.getModel());
				}
				// -1 (unset) and 0 are never sent.
				if (options.getParentId() > 0) {
					sa.add("pid", options.getParentId());
				}
				if (options.getDescription() != null) {
					sa.add("description", options.getDescription());
				}
				if (options.isSilent()) {
					sa.addBoolean("collection", true);
				}
				if (options.isVerbose()) {
					sa.addBoolean("licence", true);
				}
				if (!options.isStrict()) {
					sa.addBoolean("pgen", false);
				}
				if (!options.isVerify()) {
					sa.addBoolean("gen-csum", false);
				}
				if (!options.isOverwrite()) {
					sa.addBoolean("analyze", false);
				}
				if (!options.isIgnoreErrors()) {
					sa.add("index", "meta");
				}
				if (options.getGeoShape() != null) {
					sa.addElement(options.getGeoShape());
				}
				// MetaData may have become empty due to compacting
				if (options.getMeta() != null) {
					if (options.isHidden()) {
						sa.add("allow-incomplete-meta", "true");
					}
					sa.addElement(options.getMeta());
				}
				if (options.getPostMeta() != null) {
					sa.addElement(options.getPostMeta());
				}
			}
			// Any content parameters
			if (settings.getLctype() != null) {
				sa.add("lctype", settings.getLctype());
			}
			if (settings.getCtype() != null) {
				sa.add("ctype", settings.getCtype());
			}
			// Add the filename extension
			if (assetExt != null) {
				sa.add("cext", assetExt);
			}
			if (settings.getCastime() != null) {
				sa.add("castime", settings.getCastime());
			}
			if (settings.getCaetime() != null) {
				sa.add("caetime", settings.getCaetime());
			}
			// Extra arguments are applied last, after every other argument.
			if (settings.getExtraArguments() != null) {
				settings.getExtraArguments().apply(sa);
			}
			return new ServiceCall(connection, "asset.create", sa.getArgs(), 1);
		}
		// Update the content of the asset
		ServiceArgs sa = new ServiceArgs();
		// First, identify the asset, using its id if supplied
		if (options != null && options.hasSessionId()) {
			sa.add("id", options.getSessionId());
		} else {
			sa.add("id", "path=" + assetPath);
		}
		if (options != null) {
			if (options.getType() != null) {
				sa.add("type", options.getType());
			}
			if (options.getDescription() != null) {
				sa.add("description", options.getDescription());
			}
			if (!options.isStrict()) {
				sa.addBoolean("pgen", false);
			}
			if (!options.isVerify()) {
				sa.addBoolean("gen-csum", false);
			}
			if (!options.isOverwrite()) {
				sa.addBoolean("analyze", false);
			}
			if (options.getGeoShape() != null) {
				sa.addElement(options.getGeoShape());
			}
			if (options.getMeta() != null) {
				// Inherited meta replaces all existing meta rather than merging into it.
				if (options.isMetaInherited()) {
					sa.addBoolean("replace-all-meta", true);
				}
				sa.addElement(options.getMeta());
			}
			if (options.isHidden()) {
				sa.add("allow-incomplete-meta", "true");
			}

			if (options.isSystem()) {
				sa.add("allow-invalid-meta", "true");
			}
		}
		// Content parameters
		if (settings.getLctype() != null) {
			sa.add("lctype", settings.getLctype());
		}
		if (settings.getCtype() != null) {
			sa.add("ctype", settings.getCtype());
		}
		if (store != null) {
			sa.add("store", store);
		}
		// Add the filename extension
		if (assetExt != null) {
			sa.add("cext", assetExt);
		}
		// Pattern matching as comment.
		if (options.getPattern() != null) {
			sa.add("comment", options.getPattern());
		}
		if (settings.getExtraArguments() != null) {
			settings.getExtraArguments().apply(sa);
		}
		return new ServiceCall(connection, "asset.set", sa.getArgs(), 1);
	}

}
