// Run every hour by BackgroundTaskReceiver on the start page, after window.backgroundTaskStatus = 1.
document.getElementById("lastBackgroundTask").textContent = "Background task last ran: " + new Date().toLocaleString();
