// Password manager calls for the library's clients (the SSH client). Any thread may call them;
// they may block on the PasswordManagerListener's dialogs, so never on the UI thread.
#pragma once

#include <string>

// Targets of the records: PasswordManager.deleteHostPassword(client, profileName) and
// deleteKeyPassword(client, keyName) remove what was stored under these, e.g. client "ssh".
std::string passManagerHostTarget(const std::string &client, const std::string &profileName);
std::string passManagerKeyTarget(const std::string &client, const std::string &keyName);

// Whether the settings switch is on; while off nothing is looked up or saved.
bool passManagerIsEnabled();

// The password stored for target, asking the master password when the store is locked. False
// when off, when none is stored or when the store stays locked (the user gave up).
bool passManagerLookup(const std::string &target, std::string *password);

// Asks a password through the listener's getString(target, title, text), which offers to save
// it under target; "" when no listener is set.
std::string passManagerAsk(const std::string &target, const std::string &title, const std::string &text);

// Stores password under target (nothing while off); false when it was not stored.
bool passManagerStore(const std::string &target, const std::string &password);

// A stored password of target failed: tells the user and removes it when they agree.
void passManagerReportFailed(const std::string &target);
